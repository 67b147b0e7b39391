/*
 * Completion callback for saving a staff member: it closes the form dialog and re-renders the
 * screen in every case. For a new agent only (no old record), it first shows an invitation with
 * the campaign name, code, username and password, plus a Share option.
 */
package com.lanlero.campaign

import android.app.AlertDialog
import android.widget.EditText
import org.json.JSONObject

class StaffCreated(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val old: JSONObject?,
    private val body: JSONObject,
    private val password: EditText,
) : (JSONObject) -> Unit {
    override fun invoke(result: JSONObject) {
        dialog.dismiss()
        if (old == null) {
            val message = "You're invited to ${activity.connection.campaignName} on " +
                    "Campaign Manager.\nCampaign code: ${activity.connection.campaignCode}\n" +
                    "Username: ${body.getString("username")}\nPassword: ${password.text}"
            AlertDialog.Builder(activity)
                .setTitle("Agent added")
                .setMessage(message)
                .setPositiveButton("Done", null)
                .setNeutralButton("Share login") { _, _ ->
                    activity.share(
                        message
                    )
                }.show()
        }
        activity.render()
    }
}
