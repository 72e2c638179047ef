/*
 * Declares a framed, full-duplex channel: read one frame, write one frame, and close.
 */
package com.selsatia.dmr.radio.cj1

import java.io.Closeable

/** Full-duplex, already-framed radio transport. */
interface Cj1FrameDuplex : Closeable {
    suspend fun readFrame(idleTimeoutMs: Int): ByteArray?
    suspend fun writeFrame(frame: ByteArray, timeoutMs: Int)
}
