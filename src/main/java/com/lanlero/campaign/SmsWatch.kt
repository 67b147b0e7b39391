/*
 * Runs a polling loop that reads the SMS queue's progress on the IO dispatcher and rebuilds the
 * progress card from scratch on each pass. The card gets a header, a bar and counts only when
 * something is pending or has been sent or failed. While messages are pending, a Stop link and a
 * keep-charged hint also appear.
 */
package com.lanlero.campaign

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Polls the SMS queue every 1.5 s and redraws the progress card while the
 * scope is active.
 */
internal suspend fun CoroutineScope.watchSmsProgress(activity: MainActivity, progressCard: LinearLayout) {
    while (isActive) {
        val progress = withContext(Dispatchers.IO) { activity.db.smsProgress() }
        // Views are changed after withContext returns to the caller's context, so this must run in
        // a main-thread scope.
        progressCard.removeAllViews()
        if (progress != null && (progress.pending > 0 || progress.sent + progress.failed > 0)) {
            progressCard.visibility = View.VISIBLE
            val sending = progress.pending > 0
            activity.ui.sectionHeader(
                progressCard,
                if (sending) "Sending…" else "Last send finished",
                if (sending) activity.ui.link("Stop") { BulkSms.stop(activity) } else null,
            )
            val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                // The bar counts finished messages whether they succeeded or not: total 40, sent
                // 12 and failed 3 shows 15 of 40.
                max = progress.total
                this.progress = progress.sent + progress.failed
            }
            progressCard.addView(bar)
            progressCard.addView(activity.ui.text(
                "${progress.sent} sent · ${progress.failed} failed · ${progress.pending} waiting of ${progress.total}",
                13.5f,
                activity.ui.ink,
            ).apply { setPadding(0, activity.dp(8), 0, 0) })
            if (sending) {
                progressCard.addView(activity.ui.text(
                    "Keep this phone on and charged. If Android asks to allow " +
                        "more messages, tap Allow.",
                    12.5f,
                    activity.ui.muted,
                ).apply { setPadding(0, activity.dp(6), 0, 0) })
            }
        }
        // Cancelling the scope also ends the loop here, since delay throws on cancellation.
        delay(1500)
    }
}
