/*
 * Enqueues the retention worker in WorkManager twice under one tag: once as a single run and once
 * as a unique periodic run every 24 hours with a one-hour flex window.
 */
package com.selsatia.dmr

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Owns both the immediate startup pass and the daily periodic recurrence. */
internal object MetadataRetentionWork {
    private const val IMMEDIATE_WORK_NAME = "project-cj1-linkd-dmr-metadata-retention-startup"
    private const val PERIODIC_WORK_NAME = "project-cj1-linkd-dmr-metadata-retention-periodic"
    private const val WORK_TAG = "linkd-local-metadata-retention"

    fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context)
        // KEEP ignores this request while an earlier one with this name is still pending or
        // running, so repeated schedule calls do not stack duplicate passes.
        workManager.enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<MetadataRetentionWorker>()
                .addTag(WORK_TAG)
                .build()
        )
        // UPDATE changes an existing periodic request's timing in place instead of cancelling it.
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<MetadataRetentionWorker>(24, TimeUnit.HOURS, 1, TimeUnit.HOURS)
                .addTag(WORK_TAG)
                .build()
        )
    }
}
