/*
 * Revokes encrypted transmit by passing false to the session controller's authorization setter.
 */
package com.selsatia.dmr

import com.selsatia.dmr.radio.api.PrivacySessionController

internal suspend fun AppViewModel.revokeEnhancedPrivacyTx(
    sessionController: PrivacySessionController,
) {
    sessionController.setEncryptedTransmitAuthorization(false)
}
