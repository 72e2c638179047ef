/*
 * Blocking UART contract: reads and writes are bounded by an offset and a length, each call takes
 * its own millisecond timeout, and the connection is closed through Closeable.
 */
package com.selsatia.dmr.radio.cj1

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeoutException

/** Minimal synchronous UART I/O seam. */
interface Cj1UartConnection : Closeable {
    fun read(target: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int

    /**
     * Only write declares IOException and TimeoutException, so Java callers must handle both for
     * writes.
     */
    @Throws(IOException::class, TimeoutException::class)
    fun write(source: ByteArray, offset: Int, length: Int, timeoutMs: Int)
}
