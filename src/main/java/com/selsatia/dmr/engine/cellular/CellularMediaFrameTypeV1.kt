/*
 * Defines distinct Int codes 1 to 9, one for each cellular media frame type.
 */
package com.selsatia.dmr.engine.cellular

object CellularMediaFrameTypeV1 {
    const val SERVER_HELLO = 1
    const val SUBSCRIBE = 2
    const val HEARTBEAT = 3
    const val PEER_REQUEST = 4
    const val PEER_SNAPSHOT = 5
    const val KEY_ENVELOPE = 6
    const val VOICE = 7
    const val ACK = 8
    const val ERROR = 9
}
