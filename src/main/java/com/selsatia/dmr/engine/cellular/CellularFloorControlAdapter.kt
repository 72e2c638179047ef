/*
 * Contract for cellular floor control: connect yields a CellularFloorSession, after which routes
 * are selected and the floor is requested and released; every suspending call returns a Result,
 * and asynchronous happenings arrive on events.
 */
package com.selsatia.dmr.engine.cellular

import kotlinx.coroutines.flow.Flow

interface CellularFloorControlAdapter {
    val support: FloorControlAdapterSupport
    val events: Flow<CellularFloorEvent>
    suspend fun connect(
        backend: CellularBackendConfiguration,
        relay: CellularRelayMeasurement,
        identity: VerifiedCellularIdentity
    ): Result<CellularFloorSession>
    suspend fun selectRoute(route: CellularChannelRoute): Result<Unit>
    suspend fun requestFloor(request: CellularFloorRequest): Result<CellularFloorDecision>
    suspend fun releaseFloor(leaseId: String): Result<Unit>
    suspend fun disconnect(): Result<Unit>
    suspend fun forceClose(): Result<Unit>
}
