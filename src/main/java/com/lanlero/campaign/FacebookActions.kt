/*
 * Three no-argument click actions for the Facebook section. Each holds the activity and posts an
 * empty JSON body to a /api/social endpoint through MainActivity.task, then re-renders once the
 * request succeeds. Connect also opens the url that the server returns, and disconnect asks for
 * confirmation first.
 */
package com.lanlero.campaign

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import org.json.JSONObject

/** Asks the server to connect the campaign's Page and opens the page it gives in the browser. */
class ConnectFacebookAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.task({ activity.connection.request("/api/social/connect", activity.session(), JSONObject()) }) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.getString("url"))))
        activity.render()
    }
}

/**
 * Asks the server to start an import. The toast only confirms that the request succeeded, not that
 * any projects have arrived.
 */
class ImportNowAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.task({ activity.connection.request("/api/social/import", activity.session(), JSONObject()) }) {
        activity.toast("Import started")
        activity.render()
    }
}

class DisconnectAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // The request is sent only from the positive button. Cancel has no listener, so it just
        // closes the dialog.
        AlertDialog.Builder(activity).setTitle("Disconnect Facebook?")
            .setMessage("New posts stop arriving. Projects already imported stay.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Disconnect") { _, _ ->
                activity.task({ activity.connection.request("/api/social/disconnect", activity.session(), JSONObject()) }) { activity.render() }
            }.show()
    }
}
