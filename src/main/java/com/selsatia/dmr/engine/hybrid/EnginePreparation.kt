/*
 * Models the result of preparing an engine as a sealed set of two cases, so a when over it needs
 * no else branch.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine

internal sealed interface EnginePreparation {
    /**
     * Engine and token are required; every later field defaults to null.
     */
    data class Ready(
        val engine: CommunicationEngine,
        val token: Long,
        val operationId: Long? = null,
        val authorizationContextId: String? = null,
        val operationKind: FencedOperationKind? = null,
        val operationGeneration: Long? = null,
    ) : EnginePreparation
    data class Failure(val code: String) : EnginePreparation
}
