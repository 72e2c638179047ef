package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.PttInputSource

/**
 * One push-to-talk attempt, identified by a token and bound to an engine and input source; only
 * cancelled can change later.
 */
internal data class PttAttempt(
    val token: Long,
    val engine: CommunicationEngine,
    val source: PttInputSource,
    val authorizationContextId: String?,
    var cancelled: Boolean = false,
)
