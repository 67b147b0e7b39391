package com.lanlero.campaign

import org.json.JSONObject

/**
 * Stores the signed-in user JSON, opens the Home tab, queues a sync, then redraws.
 */
class LoginSuccessHandler(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(signed: JSONObject) {
        activity.user = signed
        activity.tab = "Home"
        Sync.enqueue(activity)
        activity.render()
    }
}
