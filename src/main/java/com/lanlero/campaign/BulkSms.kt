package com.lanlero.campaign

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

object BulkSms {
    const val WORK = "campaign-bulk-sms"

    /** Personalise {name} with the supporter's first name. */
    fun personalise(template: String, s: Supporter): String {
        // A name with no space, or starting with a space, falls back to the whole name.
        val first = s.name.substringBefore(' ').ifEmpty { s.name }
        return template.replace("{name}", first)
    }

    /** SMS segment count: 160 chars (GSM-7) or 70 (UCS-2/Unicode), 153/67 per part. */
    fun parts(text: String): Int {
        // Any char above 127 switches to the Unicode limits.
        val unicode = text.any { it.code > 127 }
        val single = if (unicode) 70 else 160
        val multi = if (unicode) 67 else 153
        // Ceiling division: 161 GSM-7 chars give (161+152)/153 = 2 parts, and 71 Unicode chars
        // give 2.
        return if (text.length <= single) 1 else (text.length + multi - 1) / multi
    }

    /** Start the sending job; survives the app being closed. */
    fun start(context: Context): Operation = WorkManager.getInstance(context)
        .enqueueUniqueWork(
            WORK, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(BulkSmsWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
        )

    /** Stop sending: drop the unsent messages HERE, then cancel the running worker. */
    fun stop(context: Context) {
        // Cancelling the work alone would leave the unsent messages stored.
        Store.get(context).cancelPendingSms()
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
    }
}
