/*
 * Deferred call that sends body to /api/users with the current session and returns the JSON reply.
 */
package com.lanlero.campaign

import org.json.JSONObject

class StaffRequest(
    private val activity: MainActivity,
    private val body: JSONObject,
) : () -> JSONObject {
    override fun invoke(): JSONObject =
        activity.connection.request(
            "/api/users",
            activity.session(),
            body,
        )
}
