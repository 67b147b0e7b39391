package com.lanlero.campaign

import org.json.JSONObject

/** Saves the form input through the store and returns the saved supporter. */
class SupporterSave(
    private val activity: MainActivity,
    private val me: JSONObject,
    private val input: Supporter,
) : () -> Supporter {
    /**
     * me is passed through to the store unchanged.
     */
    override fun invoke(): Supporter = activity.db.save(me, input)
}
