package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet

import kotlinx.coroutines.flow.Flow

/** Source of module event packets. */
internal interface Cj1ModuleEventSource {
    /**
     * emitSelectedModuleEvents wraps this in a ModuleEventFilter before passing events on.
     */
    val moduleEvents: Flow<Cj1Packet>
}
