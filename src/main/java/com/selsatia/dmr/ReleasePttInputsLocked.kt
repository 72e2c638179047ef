package com.selsatia.dmr

import kotlinx.coroutines.sync.withLock

internal suspend fun AppViewModel.releasePttInputsLocked(expectedEpoch: Long) {
    cj1ChannelApplyMutex.withLock {
        // The interlock is confirmed only after revocation succeeds; runCatching keeps failures
        // inside the lock.
        runCatching { revokeEncryptedTransmitLocked() }
            .onSuccess { confirmPrivacyTransitionTransmitInterlockIfCurrent(expectedEpoch) }
    }
}
