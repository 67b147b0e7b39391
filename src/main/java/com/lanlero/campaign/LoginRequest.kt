/*
 * Builds the login call as a function returning the server's JSON. If a server field is given, its
 * text first replaces the connection URL. The code and credentials are sent untrimmed, along with
 * an action that clears local data.
 */
package com.lanlero.campaign

import android.widget.EditText
import org.json.JSONObject

class LoginRequest(
    private val server: EditText?,
    private val activity: MainActivity,
    private val code: EditText,
    private val username: EditText,
    private val password: EditText,
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        server?.let { activity.connection.url = it.text.toString() }
        return activity.connection.login(
            code.text.toString(),
            username.text.toString(),
            password.text.toString(),
            ClearLocalDataAction(activity),
        )
    }
}
