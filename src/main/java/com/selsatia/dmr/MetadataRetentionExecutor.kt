/*
 * Runs one retention pass through an injected clock and two suspend steps, which run in order in
 * the calling coroutine; a throw from applying the policy skips the prune.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import java.time.Instant

private typealias ApplyRetentionPolicy = suspend (MetadataRetentionPolicy, Instant) -> Unit
private typealias PruneExpiredSecurityMetadata = suspend (Instant) -> Unit

/** Applies the policy, then prunes expired security metadata, both against one reference time. */
internal class MetadataRetentionExecutor(
    private val now: () -> Instant,
    private val applyPolicy: ApplyRetentionPolicy,
    private val pruneExpiredSecurityMetadata: PruneExpiredSecurityMetadata
) {
    suspend fun execute(policy: MetadataRetentionPolicy) {
        // Read the clock once so that both steps share a single cutoff.
        val referenceTime = now()
        applyPolicy(policy, referenceTime)
        pruneExpiredSecurityMetadata(referenceTime)
    }
}
