package com.selsatia.dmr

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

// Any upstream failure falls back to no selected channel.
internal fun ownerTestSelectedChannelId(source: Flow<String?>): Flow<String?> {
    // Only upstream errors are caught, and the flow completes after emitting null.
    return source.catch {
        emit(null)
    }
}
