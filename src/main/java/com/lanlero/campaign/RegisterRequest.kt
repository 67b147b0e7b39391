/*
 * Collects the registration form into one JSON body and sends it through the connection, returning
 * the server's reply. If a server field is given, its text first replaces the connection URL.
 */
package com.lanlero.campaign

import android.widget.EditText
import org.json.JSONObject

class RegisterRequest(
    private val server: EditText?,
    private val activity: MainActivity,
    private val campaign: EditText,
    private val code: EditText,
    private val name: EditText,
    private val username: EditText,
    private val password: EditText,
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        server?.let { activity.connection.url = it.text.toString() }
        // Every field is trimmed except the password, so spaces at either end of a password are
        // kept as typed.
        return activity.connection.register(
            JSONObject()
                .put("campaignName", campaign.text.toString().trim())
                .put("code", code.text.toString().trim())
                .put("name", name.text.toString().trim())
                .put("username", username.text.toString().trim())
                .put("password", password.text.toString()),
        )
    }
}
