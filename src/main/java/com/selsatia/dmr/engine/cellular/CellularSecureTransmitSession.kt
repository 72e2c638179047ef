package com.selsatia.dmr.engine.cellular

/**
 * Gate for the outbound cellular voice cipher.
 *
 * A new cipher can only be opened after the session has been armed, which in turn is
 * refused while a previous cipher is still active.
 */
class CellularSecureTransmitSession : AutoCloseable {
    /**
     * Starts unarmed, so begin fails until armAfterObservedRelease has been called once.
     */
    var state: CellularTransmitSecurityState = CellularTransmitSecurityState.RELEASE_REQUIRED
        private set
    private var cipher: OutboundCellularVoiceCipher? = null

    @Synchronized
    fun armAfterObservedRelease(): Result<Unit> =
        runCatching {
            // A closed session can never be armed again.
            require(state != CellularTransmitSecurityState.CLOSED) { "CELLULAR_TX_SESSION_CLOSED" }
            // Arming from ARMED or RELEASE_REQUIRED both succeed; only an active cipher blocks it.
            require(state != CellularTransmitSecurityState.ACTIVE) { "CELLULAR_TX_RELEASE_ACTIVE_FIRST" }
            state = CellularTransmitSecurityState.ARMED
        }

    @Synchronized
    fun begin(
        context: CellularVoiceCallContext,
        profile: NarrowbandOpusProfile,
        secrets: OwnedCellularCallSecrets,
        policy: CellularVoiceSecurityPolicy = CellularVoiceSecurityPolicy(),
    ): Result<Unit> {
        // On refusal the secrets are closed here, so the caller never has to clean them up.
        if (state != CellularTransmitSecurityState.ARMED) {
            secrets.close()
            return Result.failure(IllegalStateException("CELLULAR_TX_RELEASE_REQUIRED"))
        }
        return OutboundCellularVoiceCipher.open(context, profile, secrets, policy).map { opened ->
            cipher = opened
            state = CellularTransmitSecurityState.ACTIVE
        }.onFailure { state = CellularTransmitSecurityState.RELEASE_REQUIRED }
    }

    @Synchronized
    fun encryptAndClose(
        plaintext: OwnedCellularEncodedVoiceFrame,
        nowMs: Long,
    ): Result<EncryptedCellularVoiceFrame> {
        val active = cipher
        // The plaintext frame is closed even when refused.
        if (state != CellularTransmitSecurityState.ACTIVE || active == null) {
            plaintext.close()
            return Result.failure(IllegalStateException("CELLULAR_TX_NOT_ACTIVE"))
        }
        // Any encryption failure tears down the cipher and requires re-arming.
        return active.encryptAndClose(plaintext, nowMs).onFailure {
            active.close()
            cipher = null
            state = CellularTransmitSecurityState.RELEASE_REQUIRED
        }
    }

    /** Closes the active cipher and returns to the armed state. */
    @Synchronized
    fun releaseActive(): Result<Unit> =
        runCatching {
            require(state == CellularTransmitSecurityState.ACTIVE) { "CELLULAR_TX_NOT_ACTIVE" }
            cipher?.close()
            cipher = null
            state = CellularTransmitSecurityState.ARMED
        }

    /** Closes any cipher and requires the session to be armed again before the next begin. */
    @Synchronized
    fun forceStopRequiringRelease() {
        // Keeps CLOSED final, so close() cannot be undone.
        if (state == CellularTransmitSecurityState.CLOSED) return
        cipher?.close()
        cipher = null
        state = CellularTransmitSecurityState.RELEASE_REQUIRED
    }

    @Synchronized
    override fun close() {
        cipher?.close()
        cipher = null
        state = CellularTransmitSecurityState.CLOSED
    }
}
