package com.lanlero.campaign

import org.json.JSONObject

/**
 * Stores the name the server returned, not the typed text, then redraws.
 */
class RenameSuccessHandler(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        activity.connection.campaignName = r.getString("name")
        activity.render()
    }
}
