/*
 * Manages a background sync of a chosen document folder. The folder's tree URI and options live in
 * a private SharedPreferences file, and every scheduling call rereads them from there. save writes
 * the options and then reschedules a unique periodic WorkManager job. runNow queues one run of the
 * same worker under a separate unique name. stop releases the read grant, wipes the stored state
 * and cancels the periodic job, and record stores each run's outcome for settings to read back.
 */
package com.lanlero.campaign

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.TimeUnit

object FolderSync {
    /**
     * Names a preferences file, while PERIODIC names a unique work queue, so sharing the same text
     * does not make them clash.
     */
    private const val PREFS = "folder-sync"
    private const val PERIODIC = "folder-sync"
    private const val NOW = "folder-sync-now"

    const val MAX_PHOTOS = 12

    data class Settings(
        val tree: Uri?,
        val autoPublish: Boolean,
        val wifiOnly: Boolean,
        val lastRun: String,
        val lastResult: String
    )

    /**
     * With nothing stored, tree is null, both flags are false and both strings are empty.
     */
    fun settings(context: Context): Settings {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Settings(
            tree = p.getString("tree", null)?.let { Uri.parse(it) },
            autoPublish = p.getBoolean("autoPublish", false),
            wifiOnly = p.getBoolean("wifiOnly", false),
            lastRun = p.getString("lastRun", "") ?: "",
            lastResult = p.getString("lastResult", "") ?: ""
        )
    }

    /** Saves the folder and options, then reschedules the periodic sync. */
    fun save(context: Context, tree: Uri? = settings(context).tree,
             autoPublish: Boolean = settings(context).autoPublish,
             wifiOnly: Boolean = settings(context).wifiOnly) {
        // apply updates the in-memory preferences at once, so the schedule call after it already
        // sees the new values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("tree", tree?.toString())
            .putBoolean("autoPublish", autoPublish)
            .putBoolean("wifiOnly", wifiOnly)
            .apply()
        schedule(context)
    }

    fun stop(context: Context) {
        // Any failure while releasing the grant is ignored, so the preferences are still cleared
        // and the job is still cancelled.
        settings(context).tree?.let {
            runCatching { context.contentResolver.releasePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        // Clearing leaves tree null, so later schedule calls return without queueing work until a
        // folder is saved again.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
    }

    /**
     * Writes the time and result in one edit, with the time from Instant.toString as an ISO-8601
     * UTC string.
     */
    internal fun record(context: Context, result: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("lastRun", Instant.now().toString())
            .putString("lastResult", result)
            .apply()
    }

    /**
     * Reads wifiOnly at call time. When it is true, only unmetered networks qualify; otherwise any
     * connection does.
     */
    private fun constraints(context: Context): Constraints {
        val wifiOnly = settings(context).wifiOnly
        return Constraints.Builder()
            .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()
    }

    /** Schedules the periodic sync every 15 minutes while a folder is set. */
    fun schedule(context: Context) {
        // Without a folder there is nothing to list, so no work is queued.
        if (settings(context).tree == null) return
        // UPDATE keeps the one unique job but applies the new constraints. Fifteen minutes is the
        // shortest periodic interval WorkManager allows.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC, ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<FolderSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints(context))
                .build()
        )
    }

    /** Same worker, fired once. */
    fun runNow(context: Context): Operation =
        WorkManager.getInstance(context).enqueueUniqueWork(
            NOW, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<FolderSyncWorker>()
                .setConstraints(constraints(context))
                .build()
        )

    /** A stable, short key: base64url(sha256(value)) truncated to 32 characters. */
    fun key(value: String): String {
        // SHA-256 gives 32 bytes, which is 43 base64 characters without padding. The result keeps
        // the first 32 characters, or 192 bits.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            .take(32)
    }

    /** Folder name as a title: underscores to spaces, whitespace collapsed, at most 100 characters. */
    fun title(folderName: String): String =
        folderName.replace('_', ' ').replace(Regex("\\s+"), " ").trim().take(100)

    /**
     * modified is 0 when the provider reports no last-modified time.
     */
    data class Entry(val id: String, val name: String, val mime: String, val modified: Long)

    /** Direct children of a folder, via the tree URI. */
    fun children(context: Context, tree: Uri, parentId: String): List<Entry> {
        val uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED
        )
        // A null cursor yields an empty list. The indexes 0 to 3 follow the projection order, and
        // null names or MIME types become empty strings.
        return context.contentResolver.query(uri, projection, null, null, null)?.use { c ->
            val out = ArrayList<Entry>()
            while (c.moveToNext()) {
                out += Entry(
                    c.getString(0), c.getString(1) ?: "", c.getString(2) ?: "",
                    if (c.isNull(3)) 0 else c.getLong(3)
                )
            }
            out
        } ?: emptyList()
    }
}
