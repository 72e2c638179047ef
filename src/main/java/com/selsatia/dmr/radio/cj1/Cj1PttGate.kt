package com.selsatia.dmr.radio.cj1

/** Safety gate checked before any TX write attempt is allowed. */
interface Cj1PttGate {
    /** Throws when TX is not allowed. */
    fun assertTransmit()

    /** Releases gate state once outbound TX ends or fails. */
    fun release()
}
