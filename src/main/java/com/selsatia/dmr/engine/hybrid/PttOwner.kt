package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.PttInputSource

/**
 * Engine holding push-to-talk, with its input sources in an insertion-ordered mutable set that
 * starts empty.
 */
internal data class PttOwner(
    val engine: CommunicationEngine,
    val sources: MutableSet<PttInputSource> = linkedSetOf(),
)
