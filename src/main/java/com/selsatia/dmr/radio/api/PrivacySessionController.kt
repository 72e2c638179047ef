/*
 * Exposes the privacy session and a transmit-block flag as StateFlows, and lets callers set
 * encrypted-transmit authorization and the transition interlock.
 */
package com.selsatia.dmr.radio.api

import kotlinx.coroutines.flow.StateFlow

interface PrivacySessionController {
    val privacySession: StateFlow<RadioPrivacySessionState>
    val privacyTransitionTransmitBlocked: StateFlow<Boolean>

    @Deprecated(
        message = "Use setEncryptedTransmitAuthorization.",
        replaceWith = ReplaceWith("setEncryptedTransmitAuthorization(enabled)"),
    )
    suspend fun setEncryptedTransmitTestAuthorization(enabled: Boolean): Result<Unit>

    /**
     * Delegates to the deprecated method by default, so an implementation that overrides only that
     * one serves both names.
     */
    suspend fun setEncryptedTransmitAuthorization(enabled: Boolean): Result<Unit> =
        setEncryptedTransmitTestAuthorization(enabled)

    fun setPrivacyTransitionTransmitInterlock(blocked: Boolean)
}
