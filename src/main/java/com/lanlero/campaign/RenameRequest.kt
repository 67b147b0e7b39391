/*
 * Sends the trimmed campaign name with the current session to the campaign endpoint and returns
 * the server's JSON reply.
 */
package com.lanlero.campaign

import android.widget.EditText
import org.json.JSONObject

class RenameRequest(
    private val activity: MainActivity,
    private val name: EditText,
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        return activity.connection.request(
            "/api/campaign",
            activity.session(),
            JSONObject().put("name", name.text.toString().trim()),
        )
    }
}
