/*
 * Declares one closeable relay media route: connectAndSubscribe returns the route's session,
 * inbound frames arrive as a Flow, and peer requests, key envelopes and voice frames are suspend
 * calls returning Result.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularMediaCallContextV1
import com.selsatia.dmr.engine.cellular.CellularMediaFrameV1
import kotlinx.coroutines.flow.Flow

/** One relay media route. */
interface CellularMediaRouteConnectionV1 : AutoCloseable {
    val inboundFrames: Flow<CellularMediaFrameV1>

    suspend fun connectAndSubscribe(): Result<CellularMediaRouteSessionV1>

    /**
     * Non-suspending, nullable counterpart to the session that connectAndSubscribe returns.
     */
    fun currentRouteSession(): CellularMediaRouteSessionV1?

    suspend fun requestPeers(context: CellularMediaCallContextV1): Result<CellularMediaFrameV1.PeerSnapshot>

    suspend fun sendKeyEnvelope(frame: CellularMediaFrameV1.KeyEnvelope): Result<Unit>

    suspend fun sendVoiceAndClose(frame: CellularMediaFrameV1.Voice): Result<Unit>
}
