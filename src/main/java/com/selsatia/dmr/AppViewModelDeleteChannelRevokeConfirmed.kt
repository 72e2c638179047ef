/*
 * Revokes encrypted transmit and then sets the shared flag to true. If revocation throws, the flag
 * is left as it was.
 */
package com.selsatia.dmr

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class AppViewModelDeleteChannelRevokeConfirmed(
    private val viewModel: AppViewModel,
    private val revokeConfirmed: Ref.BooleanRef,
) {
    suspend operator fun invoke(it: CoroutineScope) {
        viewModel.revokeEncryptedTransmitLocked()
        revokeConfirmed.element = true
    }
}
