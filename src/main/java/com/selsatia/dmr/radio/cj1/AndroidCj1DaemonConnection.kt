/*
 * Wraps an already connected Android LocalSocket as a daemon connection, exposing its input and
 * output streams, mapping the read timeout onto the socket's SO_TIMEOUT, and closing the socket on
 * close.
 */
package com.selsatia.dmr.radio.cj1

import android.net.LocalSocket

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal class AndroidCj1DaemonConnection @Throws(IOException::class) constructor(
    private val socket: LocalSocket,
) : Cj1DaemonConnection {

    override val input: InputStream = socket.inputStream

    override val output: OutputStream = socket.outputStream

    override fun setReadTimeout(timeoutMs: Int) {
        socket.soTimeout = timeoutMs
    }

    @Throws(IOException::class)
    override fun close() {
        socket.close()
    }
}
