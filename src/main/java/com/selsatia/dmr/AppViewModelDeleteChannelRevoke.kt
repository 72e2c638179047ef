/*
 * Revokes encrypted transmit. Only if that succeeds does it complete the privacy transition as a
 * confirmed safe-off for the captured epoch. Any failure is rethrown.
 */
package com.selsatia.dmr

import kotlinx.coroutines.CoroutineScope

internal class AppViewModelDeleteChannelRevoke(
    private val viewModel: AppViewModel,
    private val safeOffEpoch: Long,
) {
    suspend operator fun invoke(it: CoroutineScope) {
        runCatching { viewModel.revokeEncryptedTransmitLocked() }
            .onSuccess { viewModel.completePrivacyTransitionAsConfirmedSafeOff(safeOffEpoch) }
            .getOrThrow()
    }
}
