/*
 * Scan control contract: start a session from a backend, a verified identity, a floor session and
 * a request, watch events, then stop by session id or force-close; operations report failure
 * through Result.
 */
package com.selsatia.dmr.engine.cellular

import kotlinx.coroutines.flow.Flow

interface CellularScanControlAdapter {
    val support: CellularScanAdapterSupport
    val events: Flow<CellularScanEvent>
    suspend fun start(
        backend: CellularBackendConfiguration,
        identity: VerifiedCellularIdentity,
        floorSession: CellularFloorSession,
        request: CellularScanRequest,
    ): Result<CellularScanSession>

    suspend fun stop(scanSessionId: String): Result<Unit>
    suspend fun forceClose(): Result<Unit>
}
