/*
 * Changes metadata retention by saving the policy and applying it to stored radio events, then
 * syncing the persistence gate and emitting a status message; any failure suspends gate writes.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.MetadataRetentionPolicy

internal suspend fun AppViewModel.updateMetadataRetentionPolicy(policy: MetadataRetentionPolicy) {
    runCatching {
        // When disabling, the policy is saved before retention is applied to events; other
        // policies apply retention first and save afterwards.
        if (policy == MetadataRetentionPolicy.DISABLED) {
            localDataMutationBarrier.mutate { persistMetadataRetentionPolicy(policy) }
            repository.applyRadioEventRetention(policy)
        } else {
            repository.applyRadioEventRetention(policy)
            localDataMutationBarrier.mutate { persistMetadataRetentionPolicy(policy) }
        }
        metadataPersistenceGate.updateFromLoadedPolicy(policy)
    }.onSuccess {
        mutableMessages.emit(
            if (policy == MetadataRetentionPolicy.DISABLED) {
                "Call and radio event history disabled and cleared."
            } else {
                "Call and radio event retention set to ${policy.retentionDays} days."
            },
        )
    }.onFailure { error ->
        metadataPersistenceGate.suspendWrites()
        mutableMessages.emit("Metadata retention could not be changed: ${safeMessage(error)}")
    }
}
