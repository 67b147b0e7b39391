/*
 * Downloads and installs a release on the IO dispatcher while the progress bar tracks the
 * download, then closes the dialog and shows an alert if a step failed.
 */
package com.lanlero.campaign

import android.app.AlertDialog
import android.widget.ProgressBar
import com.lanlero.campaign.common.AppRelease
import com.lanlero.campaign.common.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.downloadUpdate(progress: AlertDialog, release: AppRelease, bar: ProgressBar) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // Progress is posted to the UI thread because this callback runs from IO work.
            val file = Updater.download(this@downloadUpdate, release) { p ->
                runOnUiThread { bar.progress = p }
            }
            Updater.install(this@downloadUpdate, file)
        }
    }
    // The dialog closes and the offer flag resets whether the update succeeded or failed.
    progress.dismiss()
    updateOffered = false
    result.exceptionOrNull()?.let { ex -> alert(ex.message ?: "Update failed. Try again from More.") }
}
