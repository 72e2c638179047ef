package com.selsatia.dmr

import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

// Any upstream failure falls back to a disabled retention policy.
internal fun metadataRetentionPolicy(source: Flow<MetadataRetentionPolicy>): Flow<MetadataRetentionPolicy> {
    // Only upstream errors are caught, and the flow completes after the fallback is emitted.
    return source.catch {
        emit(MetadataRetentionPolicy.DISABLED)
    }
}
