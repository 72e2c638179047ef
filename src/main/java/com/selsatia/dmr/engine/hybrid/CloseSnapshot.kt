package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.PttInputSource

/**
 * File-private, so only code in this file can build one.
 */
private data class CloseSnapshot(
    val releases: Map<CommunicationEngine, Set<PttInputSource>>,
    val engines: List<CommunicationEngine>,
)
