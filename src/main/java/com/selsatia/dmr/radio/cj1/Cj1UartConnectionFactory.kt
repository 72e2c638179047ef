package com.selsatia.dmr.radio.cj1

/** Opens the hardware UART connection. */
fun interface Cj1UartConnectionFactory {
    /**
     * The returned connection is Closeable, and the caller must close it.
     */
    fun open(): Cj1UartConnection
}
