/*
 * Declares a closeable live PCM audio endpoint: transmit starts under a permit, passing each owned
 * frame to onFrame and fault text to onFault.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularTransmitOperationPermit
import com.selsatia.dmr.engine.cellular.OwnedCellularPcmFrame

interface CellularLivePcmEndpointV1 : AutoCloseable {
    suspend fun startTransmit(
        permit: CellularTransmitOperationPermit,
        onFrame: suspend (OwnedCellularPcmFrame) -> Result<Unit>,
        onFault: suspend (String) -> Unit,
    ): Result<Unit>

    suspend fun stopTransmit(): Result<Unit>

    suspend fun playAndClose(callId: String, frame: OwnedCellularPcmFrame): Result<Unit>

    /**
     * Unlike playAndClose, callId is optional here and defaults to null.
     */
    suspend fun stopReceive(callId: String? = null): Result<Unit>
}
