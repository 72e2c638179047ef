/*
 * Four frame kinds: binary and ping frames carry a byte payload, while close and pong carry none.
 */
package com.selsatia.dmr.engine.cellular

sealed interface ServerFrame {
    data class Binary(
        val payload: ByteArray,
    ) : ServerFrame
    data object Close : ServerFrame
    data object Pong : ServerFrame
    data class Ping(
        val payload: ByteArray,
    ) : ServerFrame
}
