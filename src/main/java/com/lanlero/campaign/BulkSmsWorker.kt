/*
 * Sends the app's queued SMS, one at a time, from a WorkManager job that runs in the foreground,
 * using the phone's default SMS subscription. doWork picks an SmsManager once. It then loops: it
 * takes the next message from Store, updates the progress notification that info builds, passes
 * the message to send, and records the outcome with smsResult. send waits until every part's
 * sent-broadcast has arrived, a timeout passes or the hand-off throws, then turns the result code
 * into text. The loop ends when the queue is empty or the work is stopped.
 */
package com.lanlero.campaign

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sends the queued SMS natively, off the phone's own SIM.
 *
 * Messages go out one at a time: each is sent, its sent-broadcasts are awaited
 * (or timed out), the result is stored, and the worker pauses before the next one.
 */
class BulkSmsWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    private val channel = "bulk-sms"

    private fun info(done: Int, total: Int): ForegroundInfo {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists leaves that channel in place, so this can run
        // on every progress update.
        nm.createNotificationChannel(
            NotificationChannel(channel, "Bulk SMS", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            applicationContext, 0,
            Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(applicationContext, channel)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Sending campaign SMS")
            .setContentText("$done of $total sent")
            .setProgress(total, done, false)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        // dataSync foreground service type where the platform supports declaring one
        return if (Build.VERSION.SDK_INT >= 29)
            // Both branches use id 42, so each setForeground call replaces the one notification
            // instead of adding another.
            ForegroundInfo(42, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(42, n)
    }

    /**
     * Before any progress is known, the notification shows 0 of 0.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = info(0, 0)

    override suspend fun doWork(): Result {
        val store = Store.get(applicationContext)
        // What SIM are we sending through?
        @Suppress("MissingPermission")
        val defaultSub = SmsManager.getDefaultSmsSubscriptionId()
        // From API 31 the system service is bound to the default subscription when one is valid.
        // Below 31 the deprecated per-subscription or default manager is used. Only the first
        // branch can yield null.
        val mgr = when {
            Build.VERSION.SDK_INT >= 31 ->
                applicationContext.getSystemService(SmsManager::class.java)
                    ?.let { if (defaultSub != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                        it.createForSubscriptionId(defaultSub) else it }
            defaultSub != SubscriptionManager.INVALID_SUBSCRIPTION_ID ->
                @Suppress("deprecation") SmsManager.getSmsManagerForSubscriptionId(defaultSub)
            else ->
                @Suppress("deprecation", "MissingPermission")
                SmsManager.getDefault()
        }
        while (!isStopped) {
            val sms = store.nextSms() ?: break
            // Finished messages count as done whether sent or failed: 3 sent, 1 failed and 10
            // total show "4 of 10 sent".
            store.smsProgress()?.let { setForeground(info(it.sent + it.failed, it.total)) }
            val error = if (mgr == null) "SMS is unavailable on this phone" else send(mgr, sms)
            // On success the stored error text is the empty string.
            store.smsResult(sms.id, error == null, error ?: "")
            kotlinx.coroutines.delay(2500)   // pause between messages
        }
        // Reports success even after a stop or failed messages, because each message's outcome is
        // already stored.
        return Result.success()
    }

    /** One SMS: multipart if long, reported back by the radio. Null on success. */
    private suspend fun send(mgr: SmsManager, sms: Store.QueuedSms): String? {
        // The action is unique to the message, so late broadcasts from an earlier, timed-out
        // message are not counted for this one.
        val action = applicationContext.packageName + ".BULK_SMS_SENT." + sms.id
        val parts = mgr.divideMessage(sms.body)
        // After 120 seconds the inner block is cancelled, its cancellation handler unregisters the
        // receiver, and result is null.
        val result = withTimeoutOrNull(120_000) {
            suspendCancellableCoroutine<Int> { cont ->
                var outstanding = parts.size
                var failure = Activity.RESULT_OK
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // One failed part fails the whole message, and the last non-OK code is
                        // kept.
                        if (resultCode != Activity.RESULT_OK) failure = resultCode
                        outstanding -= 1
                        if (outstanding == 0) {
                            // Wrapped because the receiver may already be unregistered by another
                            // path.
                            runCatching { applicationContext.unregisterReceiver(this) }
                            if (cont.isActive) cont.resumeWith(kotlin.Result.success(failure))
                        }
                    }
                }
                val filter = IntentFilter(action)
                if (Build.VERSION.SDK_INT >= 33)
                    applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                else @Suppress("DEPRECATION") applicationContext.registerReceiver(receiver, filter)
                // Covers the timeout and cancellation of the worker.
                cont.invokeOnCancellation { runCatching { applicationContext.unregisterReceiver(receiver) } }
                try {
                    // Each part gets its own one-shot PendingIntent, told apart by request code:
                    // message 3, part 1 gives 3*16+1 = 49.
                    val pis = ArrayList(parts.indices.map { idx ->
                        PendingIntent.getBroadcast(
                            applicationContext, (sms.id * 16 + idx).toInt(),
                            Intent(action).setPackage(applicationContext.packageName),
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
                        )
                    })
                    @Suppress("MissingPermission")
                    mgr.sendMultipartTextMessage(sms.phone, null, parts, pis, null)
                } catch (e: Exception) {
                    runCatching { applicationContext.unregisterReceiver(receiver) }
                    // A code no sent-broadcast uses, so a failed hand-off is not taken for RESULT_OK
                    if (cont.isActive) cont.resumeWith(kotlin.Result.success(Int.MIN_VALUE))
                }
            }
        }
        // Maps the code to text, for example RESULT_OK to null, the timeout's null to "No report
        // from the network", and the hand-off's Int.MIN_VALUE to "Could not send".
        return when (result) {
            Activity.RESULT_OK -> null
            null -> "No report from the network"
            Int.MIN_VALUE -> "Could not send"
            SmsManager.RESULT_ERROR_RADIO_OFF -> "Mobile radio off"
            SmsManager.RESULT_ERROR_NO_SERVICE -> "No mobile service"
            SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "Android's SMS limit: allow more messages when asked"
            else -> "Failed (code $result)"
        }
    }
}
