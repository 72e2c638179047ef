/*
 * Blocking, closable stream pair to the radio service with an adjustable read timeout.
 */
package com.selsatia.dmr.radio.cj1

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

internal interface Cj1DaemonConnection : Closeable {
    val input: InputStream
    val output: OutputStream

    fun setReadTimeout(timeoutMs: Int)
}
