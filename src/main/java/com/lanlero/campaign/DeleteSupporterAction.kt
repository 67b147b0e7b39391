/*
 * Callable that deletes old on behalf of me through activity.db.delete and returns the resulting
 * Supporter.
 */
package com.lanlero.campaign

import org.json.JSONObject

internal class DeleteSupporterAction(
    private val activity: MainActivity,
    private val me: JSONObject,
    private val old: Supporter,
) : () -> Supporter {
    override operator fun invoke(): Supporter = activity.db.delete(me, old)
}
