/*
 * Declares a closeable media socket client whose connection events arrive as a Flow, with connect
 * and send as separate suspend calls.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularMediaFrameV1
import com.selsatia.dmr.engine.cellular.CellularWebSocketEventV1
import kotlinx.coroutines.flow.Flow

interface CellularMediaSocketClientV1 : AutoCloseable {
    val events: Flow<CellularWebSocketEventV1>

    suspend fun connect(): Result<Unit>

    suspend fun send(frame: CellularMediaFrameV1): Result<Unit>
}
