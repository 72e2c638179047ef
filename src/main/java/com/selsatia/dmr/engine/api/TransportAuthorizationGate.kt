package com.selsatia.dmr.engine.api

import kotlinx.coroutines.flow.Flow

/**
 * Decides whether a transport may be used for a given operation.
 */
interface TransportAuthorizationGate {
    /**
     * Carries no payload, so listeners must call evaluate again to learn the new decision.
     */
    val changes: Flow<Unit>

    suspend fun evaluate(request: TransportAuthorizationRequest): TransportAuthorizationDecision
}
