/*
 * Closes the registration dialog and shows a confirmation with the campaign code and username from
 * the server. Pressing OK goes to the login screen.
 */
package com.lanlero.campaign

import org.json.JSONObject

class RegisterSuccessHandler(
    private val dialog: android.app.AlertDialog,
    private val activity: MainActivity,
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        dialog.dismiss()
        // getString throws if code or username is missing, so the success reply must carry both.
        android.app.AlertDialog.Builder(activity)
            .setTitle("Campaign registered")
            .setMessage(
                "Campaign code: ${r.getString("code")}\n" +
                    "Your username: ${r.getString("username")}\n\n" +
                    "Sign in now. Then add your agents under Team and " +
                    "give them the campaign code.",
            )
            .setPositiveButton("OK") { _, _ -> activity.showLogin() }
            .show()
    }
}
