package com.selsatia.dmr.radio.cj1

/** Opens a connection to the protected radio service. */
internal interface Cj1DaemonConnectionFactory {
    /**
     * timeoutMs bounds the connect attempt; the returned connection must be closed by the caller.
     */
    fun connect(timeoutMs: Int): Cj1DaemonConnection
}
