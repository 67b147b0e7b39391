/*
 * Queues SyncWorker runs through WorkManager: a one-off run from enqueue and a 15-minute periodic
 * run from schedule, under separate unique names and both waiting for a network.
 */
package com.lanlero.campaign

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object Sync {
    private val network = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    // one-off sync once a network connection is available, backing off exponentially on retry
    fun enqueue(context: Context) {
        val w = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(network)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE queues this run after unfinished same-name work rather than beside it,
        // and starts fresh if that work failed or was cancelled.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("campaign-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, w)
    }

    // periodic sync every 15 minutes while connected
    fun schedule(context: Context) {
        val w = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(network)
            .build()
        // KEEP leaves an existing schedule untouched, so repeated calls do not reset its timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "campaign-recovery", ExistingPeriodicWorkPolicy.KEEP, w,
        )
    }
}
