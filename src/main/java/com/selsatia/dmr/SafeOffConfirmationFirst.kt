package com.selsatia.dmr

internal class SafeOffConfirmationFirst(
    private val model: AppViewModel,
    private val safeOffEpoch: Long,
) {
    /** A failed revocation leaves this safeOffEpoch's transition unconfirmed and is rethrown. */
    suspend fun execute() {
        // Safe-off is only confirmed once the revocation has gone through.
        runCatching { model.revokeEncryptedTransmitLocked() }
            .onSuccess { model.completePrivacyTransitionAsConfirmedSafeOff(safeOffEpoch) }
            .getOrThrow()
    }
}
