/*
 * Runs as a WorkManager coroutine job under the first signed-in admin that has a token. For each
 * visible subfolder of the granted document tree, it asks the server for a matching project and
 * then uploads the image files that are not already recorded there. Running counts of uploads,
 * projects and skips feed one status line, recorded at the end. Each failure either ends the run
 * or asks for a retry: lost folder access and client API errors end it, while rate limits, server
 * errors and other exceptions retry.
 */
package com.lanlero.campaign

import android.content.Context
import android.provider.DocumentsContract
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lanlero.campaign.common.Images
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Uploads photos from the subfolders of the chosen folder in the background, one project per
 * subfolder, at most [FolderSync.MAX_PHOTOS] photos per project. Each photo carries a source key so
 * one that was already uploaded is not sent again.
 */
class FolderSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val settings = FolderSync.settings(ctx)
        // Without a chosen tree there is nothing to sync, so the job finishes as a success rather
        // than scheduling a retry.
        val tree = settings.tree ?: return Result.success()

        val connection = Connection(ctx)
        // An id qualifies only if its cached user is an admin and its token is non-empty; the
        // first match serves the whole run.
        val adminId = connection.signedInIds().firstOrNull { id ->
            val u = connection.cached(id)?.optJSONObject("user")
            u != null && u.isAdmin && connection.token(id).isNotEmpty()
        } ?: run {
            FolderSync.record(ctx, "Sign in as an admin to upload folder photos")
            return Result.success()
        }
        val token = connection.token(adminId)

        var uploaded = 0
        var projects = 0
        var skipped = 0
        try {
            val root = DocumentsContract.getTreeDocumentId(tree)
            // Plain files at the root and folders whose names start with "." are ignored; each
            // remaining directory becomes one project.
            val groups = FolderSync.children(ctx, tree, root)
                .filter { it.mime == DocumentsContract.Document.MIME_TYPE_DIR && !it.name.startsWith(".") }

            for (group in groups) {
                val photos = FolderSync.children(ctx, tree, group.id)
                    .filter { it.mime.startsWith("image/") }
                    .sortedBy { it.name.lowercase() }
                if (photos.isEmpty()) continue

                // A folder's date is the earliest known photo time; fall back to the folder.
                val first = photos.filter { it.modified > 0 }.minOfOrNull { it.modified } ?: group.modified
                // For example, if no photo has a time and the folder's modified value is 0, the
                // project date is today in the device's zone.
                val date = if (first > 0)
                    Instant.ofEpochMilli(first).atZone(ZoneId.systemDefault()).toLocalDate()
                else LocalDate.now()

                // The folder key comes from the document id, so the same folder maps to the same
                // project on every run; the reply carries the project and the source keys already
                // uploaded.
                val reply = connection.request("/api/projects/folder", token, JSONObject()
                    .put("folderKey", FolderSync.key(group.id))
                    .put("title", FolderSync.title(group.name))
                    .put("date", date.toString())
                    .put("publish", settings.autoPublish))
                projects++

                val project = reply.getJSONObject("project")
                val arr = reply.getJSONArray("uploaded")
                // Kept mutable so that keys added during this run also block duplicates later in
                // the same group.
                val sent = (0 until arr.length()).map { arr.getString(it) }.toMutableSet()
                // Starts from the photos already on the project, so MAX_PHOTOS caps the project's
                // total, not each run.
                var count = project.getJSONArray("photos").length()

                for (photo in photos) {
                    // Checked before each photo, so a stopped job quits between uploads; the
                    // uploads already done stay, but no summary is recorded.
                    if (isStopped) return Result.success()
                    // The key includes the modification time, so an edited photo with the same
                    // document id gets a new key and is uploaded again.
                    val photoKey = FolderSync.key(photo.id + "@" + photo.modified)
                    if (photoKey in sent) continue
                    if (count >= FolderSync.MAX_PHOTOS) { skipped++; continue }  // report once below

                    val bytes = runCatching {
                        Images.prepareUpload(ctx, DocumentsContract.buildDocumentUriUsingTree(tree, photo.id))
                    }.getOrNull()
                    // A photo that cannot be prepared counts as skipped instead of failing the
                    // whole run.
                    if (bytes == null) { skipped++; continue }

                    connection.upload("/api/projects/" + project.getString("id") + "/photos",
                        token, bytes, "image/jpeg", mapOf("X-Photo-Source" to photoKey))
                    sent.add(photoKey)
                    count++
                    uploaded++
                }
            }
            // For example, 3 uploads from 1 folder with 2 skips reads "3 new photos from 1 folder
            // · 2 skipped (…)".
            val skipNote = if (skipped > 0) " · $skipped skipped (unreadable or over ${FolderSync.MAX_PHOTOS} per project)" else ""
            FolderSync.record(ctx,
                "$uploaded new photo${if (uploaded == 1) "" else "s"} from $projects folder${if (projects == 1) "" else "s"}$skipNote")
            return Result.success()
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic handler so WorkManager sees the stop, not a retry.
            throw e
        } catch (e: SecurityException) {
            FolderSync.record(ctx, "Folder access was removed. Choose the folder again.")
            return Result.success()
        } catch (e: ApiException) {
            FolderSync.record(ctx, e.message ?: "Upload rejected")
            // A 401 drops this admin's session, so a later run will not pick the same id.
            if (e.code == 401) connection.invalidate(adminId)
            // Codes 429 and 5xx retry; other codes, such as 400 or 403, are recorded and end the
            // run.
            return if (e.code == 429 || e.code >= 500) Result.retry() else Result.success()
        } catch (e: Exception) {
            // Any other failure, such as a network error, is recorded with its message and
            // retried.
            FolderSync.record(ctx, "Will retry: ${e.message ?: "no connection"}")
            return Result.retry()
        }
    }
}
