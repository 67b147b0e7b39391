/*
 * Runs one sync pass: picks a signed-in account with a token, uploads pending supporter changes in
 * batches, pulls remote pages from a stored cursor and sets a status message on the connection.
 * Retries on 429, 5xx and non-API exceptions.
 */
package com.lanlero.campaign

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val db = Store.get(applicationContext)
        val conn = Connection(applicationContext)
        // Falls back from the current id to the first signed-in id with a token; with none, it
        // returns success so nothing is retried.
        val account = conn.currentId.takeIf { conn.token(it).isNotEmpty() }
            ?: conn.signedInIds().firstOrNull { conn.token(it).isNotEmpty() }
            ?: return Result.success()
        val token = conn.token(account)
        try {
            // At most 50 batches of 200, so 10,000 changes a run; iterations after an empty batch
            // do nothing.
            repeat(50) {
                val batch = db.pendingChanges(200)
                if (batch.isNotEmpty()) {
                    val body = JSONObject().put("changes", JSONArray(batch.map { it.toJson() }))
                    val results = conn.request("/api/supporters/sync", token, body)
                        .getJSONArray("results")
                    val byId = batch.associateBy { it.id }
                    for (i in 0 until results.length()) {
                        val r = results.getJSONObject(i)
                        // Results are matched by id, not position; unknown ids are skipped, and
                        // any status other than rejected counts as acknowledged.
                        val s = byId[r.optString("id")] ?: continue
                        if (r.getString("status") == "rejected") {
                            db.reject(s, r.optString("error", "Rejected by the server"))
                        } else {
                            db.acknowledge(s)
                        }
                    }
                }
            }
            while (true) {
                val page = conn.request("/api/supporters?since=${db.cursor}", token)
                val arr = page.getJSONArray("supporters")
                db.applyRemote((0 until arr.length()).map { arr.getJSONObject(it) })
                // The cursor moves only after its page is applied.
                db.cursor = page.getLong("next")
                if (!page.getBoolean("more")) break
            }
            val rejected = db.errorCount()
            conn.status = when {
                // Rejections outrank pending uploads; 1 gives "1 supporter need", 3 gives "3
                // supporters need".
                rejected > 0 -> "$rejected supporter${if (rejected == 1) "" else "s"} need fixing before they can upload"
                db.pendingCount() > 0 -> "${db.pendingCount()} waiting to upload"
                else -> "Synced at " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
            }
            return Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            conn.status = e.message ?: "Sign in online again"
            if (e.code == 401) conn.invalidate(account)
            // Other codes such as 400 or 403 return success, so WorkManager does not retry them.
            return if (e.code == 429 || e.code >= 500) Result.retry() else Result.success()
        } catch (e: Exception) {
            val waiting = db.pendingCount()
            conn.status = "Offline. $waiting saved on this phone will upload automatically."
            return Result.retry()
        }
    }
}
