package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine

/**
 * Snapshot of the selected engine together with its delegation epoch and optional
 * authorization context id.
 */
internal data class AuthorizationContextSelection(
    val engine: CommunicationEngine,
    val epoch: Long,
    val authorizationContextId: String?
)
