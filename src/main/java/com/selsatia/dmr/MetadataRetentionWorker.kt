/*
 * Runs as a WorkManager job that finds the radio repository through a Hilt entry point, reads the
 * retention policy from preferences, and passes both to a MetadataRetentionExecutor along with the
 * current time. Any exception the executor throws becomes a retry, so WorkManager reschedules the
 * job instead of marking it failed.
 */
package com.selsatia.dmr

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.flow.first

/** Applies the stored retention policy to event history and prunes expired security metadata. */
internal class MetadataRetentionWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = EntryPointAccessors
            .fromApplication(applicationContext, MetadataRetentionEntryPoint::class.java)
            .localRadioRepository()
        // Only the first snapshot of the preferences flow is read, so the policy stays fixed for
        // this run. Interpreting the raw stored value is left to parseMetadataRetentionPolicy.
        val policy = parseMetadataRetentionPolicy(
            applicationContext.linkdPreferences.data.first()[metadataRetentionPolicyPreference]
        )
        // Only the executor runs inside runCatching. An exception from the entry point lookup or
        // the preference read above propagates out of doWork instead of becoming a retry.
        return runCatching {
            MetadataRetentionExecutor(
                now = { java.time.Instant.now() },
                applyPolicy = { retention, now -> repository.applyRadioEventRetention(retention, now) },
                pruneExpiredSecurityMetadata = { now -> repository.pruneExpiredEphemeralSecurityMetadata(now) }
            ).execute(policy)
        }.fold(onSuccess = { Result.success() }, onFailure = { Result.retry() })
    }
}
