package com.selsatia.dmr

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun AppViewModel.releasePttInputsLocked(expectedEpoch: Long) {
    cj1ChannelApplyMutex.withLock {
        // The interlock is confirmed only after revocation succeeds; runCatching keeps failures
        // other than cancellation inside the lock.
        runCatching { revokeEncryptedTransmitLocked() }
            .onFailure { if (it is CancellationException) throw it }
            .onSuccess { confirmPrivacyTransitionTransmitInterlockIfCurrent(expectedEpoch) }
    }
}
