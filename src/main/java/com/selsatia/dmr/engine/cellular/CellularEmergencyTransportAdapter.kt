/*
 * Contract for cellular emergency delivery: send takes backend, verified identity, floor session
 * and request and wraps a receipt or failure in Result; support declares the adapter's
 * capabilities.
 */
package com.selsatia.dmr.engine.cellular

interface CellularEmergencyTransportAdapter {
    val support: CellularEmergencyAdapterSupport
    suspend fun send(
        backend: CellularBackendConfiguration,
        identity: VerifiedCellularIdentity,
        floorSession: CellularFloorSession,
        request: CellularEmergencyRequest
    ): Result<CellularEmergencyReceipt>

    suspend fun forceClose(): Result<Unit>
}
