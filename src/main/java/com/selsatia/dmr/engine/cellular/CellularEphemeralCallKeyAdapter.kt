/*
 * Opens per-call secrets for sending from a call context, or for receiving by key id, reporting
 * failure through Result; support describes the adapter's properties.
 */
package com.selsatia.dmr.engine.cellular

interface CellularEphemeralCallKeyAdapter {
    val support: CellularEphemeralKeyAdapterSupport
    suspend fun openSenderSecrets(
        context: CellularVoiceCallContext
    ): Result<OwnedCellularCallSecrets>

    suspend fun openReceiverSecrets(
        context: CellularVoiceCallContext,
        keyId: String
    ): Result<OwnedCellularCallSecrets>
}
