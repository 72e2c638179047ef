package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.PttInputSource

/**
 * File-private sealed result; Ready's transition may be null, Failure always carries a code.
 */
private sealed interface DeletionQuiescePreparation {
    data class Ready(
        val releases: Map<CommunicationEngine, Set<PttInputSource>>,
        val transition: Transition?,
    ) : DeletionQuiescePreparation

    data class Failure(
        val code: String,
    ) : DeletionQuiescePreparation
}
