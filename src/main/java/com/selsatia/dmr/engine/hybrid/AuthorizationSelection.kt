package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine

/**
 * Immutable capture of the selected engine. [epoch] is the delegation cursor,
 * [authorizationContextId] may be null, [authorizationActivityGeneration] identifies the
 * authorization activity, and [pttOwner] is the PTT owner, if any.
 */
internal data class AuthorizationSelection(
    val engine: CommunicationEngine,
    val epoch: Long,
    val authorizationContextId: String?,
    val authorizationActivityGeneration: Long,
    val pttOwner: PttOwner?,
    val authorizationMonitorUnavailable: Boolean
)
