/*
 * Sends the composed SMS to the audience of the currently chosen village and station, after
 * checking the text, the audience, phone support and any send already running. A confirmation
 * shows the part count and a time estimate. On Send, missing runtime permissions are requested
 * first; otherwise one personalised text per recipient is queued and BulkSms is started.
 */
package com.lanlero.campaign

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class SmsSend(
    private val activity: MainActivity,
    private val village: Ref.ObjectRef<String>,
    private val station: Ref.ObjectRef<String>,
    private val message: Ref.ObjectRef<EditText?>,
    private val progressCard: LinearLayout,
) : () -> Unit {
    override fun invoke() {
        val text = message.element!!
            .text.toString().trim()
        val recipients = activity.db.audience(village.element, station.element)
        if (text.isEmpty()) {
            message.element!!.error = "Write the message"
            return
        }
        if (recipients.isEmpty()) {
            activity.alert("No one in this group can be texted yet.")
            return
        }
        // The messaging feature is declared only from API 33; earlier phones declare telephony.
        if (!activity.packageManager.hasSystemFeature(if (Build.VERSION.SDK_INT >= 33) PackageManager.FEATURE_TELEPHONY_MESSAGING else PackageManager.FEATURE_TELEPHONY)) {
            activity.alert("This phone has no SIM for SMS.")
            return
        }
        val queue = activity.db.smsProgress()
        // A missing progress row counts as nothing pending.
        if ((queue?.pending ?: 0) > 0) {
            activity.alert("A send is still running. Wait for it to finish or tap Stop.")
            return
        }
        // Counts SMS parts, not people: each recipient's personalised text may split into several
        // parts.
        val messages = recipients.sumOf {
            BulkSms.parts(BulkSms.personalise(text, it))
        }
        val confirm = AlertDialog.Builder(activity)
            .setTitle("Send to ${recipients.size} supporters?")
            .setMessage(
                "About $messages SMS will go from this phone's SIM, one every few seconds (about " +
                        "${(recipients.size * 3 + 59) / 60} min). Your airtime/SMS bundle is used.\n\n" +
                        "Android may ask you to allow more messages after about 30; tap Allow each time."
            )
            .setNegativeButton("Cancel", null)

        // Queues the texts before starting the sender and the watcher. The trailing Unit makes
        // this a () -> Unit so it can be stored in activity.pendingSend.
        val begin = {
            activity.db.queueSms(recipients.map {
                it.phone to BulkSms.personalise(
                    text,
                    it
                )
            })
            BulkSms.start(activity)
            message.element!!.setText("")
            activity.toast("Sending started")
            MainActivity.smsWatch(activity, progressCard)
            Unit
        }

        // Ask for the runtime permissions still missing before sending.
        confirm.setPositiveButton("Send") {
            _, _ ->
            val ask = buildList {
                add(Manifest.permission.SEND_SMS)
                if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
            }.filter {
                activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
            }
            // With every permission granted the send begins at once; otherwise begin is left in
            // pendingSend and is not run here.
            if (ask.isEmpty()) begin()
            else {
                activity.pendingSend = begin
                activity.smsPermission.launch(ask.toTypedArray())
            }
        }
            .show()
    }
}
