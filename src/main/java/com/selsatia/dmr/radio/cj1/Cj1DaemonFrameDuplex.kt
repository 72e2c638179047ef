/*
 * Adapts a daemon connection to Cj1FrameDuplex. Blocking stream reads and writes run on the given
 * dispatcher through runInterruptible, so cancelling the coroutine interrupts the blocked thread.
 */
package com.selsatia.dmr.radio.cj1

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runInterruptible

internal class Cj1DaemonFrameDuplex(
    private val connection: Cj1DaemonConnection,
    private val dispatcher: CoroutineDispatcher
) : Cj1FrameDuplex {
    override suspend fun readFrame(idleTimeoutMs: Int): ByteArray? = runInterruptible(dispatcher) {
        // The timeout is reset on every read. A null result means the idle time passed before any
        // frame started.
        connection.setReadTimeout(idleTimeoutMs)
        Cj1DaemonFrameIo.readFrameOrNull(
            connection.input,
            sensitive = false
        )
    }

    override suspend fun writeFrame(frame: ByteArray, timeoutMs: Int) {
        runInterruptible(dispatcher) {
            connection.output.write(frame)
            connection.output.flush()
        }
    }

    override fun close() {
        connection.close()
    }
}
