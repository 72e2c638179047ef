/*
 * WebSocket events: a media frame, a fault with a text code, or the single Closed signal.
 */
package com.selsatia.dmr.engine.cellular

sealed interface CellularWebSocketEventV1 {
    data class Frame(val frame: CellularMediaFrameV1) : CellularWebSocketEventV1
    data class Fault(val code: String) : CellularWebSocketEventV1
    data object Closed : CellularWebSocketEventV1
}
