package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.core.model.OperationState
import com.selsatia.dmr.radio.api.RadioPrivacySessionState
import kotlinx.coroutines.sync.withLock

/**
 * Revokes the encrypted transmit grant, stops an ongoing transmit and clears
 * the authorization in the privacy session state.
 */
internal suspend fun Cj1RadioController.clearEncryptedTransmitAuthorization() {
    // Revoke the grant before stopping so no transmit routine can observe it.
    arc4TransmitAuthorizationMutex.withLock {
        arc4EncryptedTransmitGrant.set(false)
    }
    // Only an ongoing transmit is stopped; the session flag below is cleared whether or not one
    // was running.
    if (mutableState.value.operation == OperationState.TRANSMITTING) {
        stopTransmitLocked()
    }
    mutablePrivacySession.value = mutablePrivacySession.value.copy(
        encryptedTransmitAuthorized = false,
    )
}
