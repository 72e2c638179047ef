/*
 * Live audio transport contract: connect also takes the CellularFloorSession from floor control,
 * beginTransmit needs a CellularLiveTransmitAuthorization, and endTransmit takes a lease id; each
 * suspending call returns a Result, with asynchronous happenings on events.
 */
package com.selsatia.dmr.engine.cellular

import kotlinx.coroutines.flow.Flow

interface CellularLiveAudioTransportAdapter {
    val support: LiveAudioAdapterSupport
    val events: Flow<CellularAudioEvent>
    suspend fun connect(
        backend: CellularBackendConfiguration,
        relay: CellularRelayMeasurement,
        identity: VerifiedCellularIdentity,
        floorSession: CellularFloorSession
    ): Result<Unit>
    suspend fun beginTransmit(authorization: CellularLiveTransmitAuthorization): Result<Unit>
    suspend fun endTransmit(leaseId: String): Result<Unit>
    suspend fun disconnect(): Result<Unit>
    suspend fun forceClose(): Result<Unit>
}
