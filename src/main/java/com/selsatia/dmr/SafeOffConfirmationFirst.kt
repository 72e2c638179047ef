package com.selsatia.dmr

internal class SafeOffConfirmationFirst(
    private val model: AppViewModel,
    private val safeOffEpoch: Long,
) {
    /**
     * A failed revocation is swallowed, leaving this safeOffEpoch's transition unconfirmed and the
     * caller unaware.
     */
    suspend fun execute() {
        // Safe-off is only confirmed once the revocation has gone through.
        runCatching { model.revokeEncryptedTransmitLocked() }
            .onSuccess { model.completePrivacyTransitionAsConfirmedSafeOff(safeOffEpoch) }
    }
}
