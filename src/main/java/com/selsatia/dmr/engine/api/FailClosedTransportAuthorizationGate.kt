/*
 * Fixed authorization gate that allows the CJ1_RF and CELLULAR transports and denies the offline
 * and mesh transports with AUTHORIZATION_NOT_CONFIGURED, ignoring the operation and any expected
 * context id. The when expression has no else branch, so a new transport value must be sorted into
 * one of the two groups before this compiles.
 */
package com.selsatia.dmr.engine.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

object FailClosedTransportAuthorizationGate : TransportAuthorizationGate {
    /**
     * emptyFlow completes at once, so subscribers never see a change, and these decisions never
     * vary.
     */
    override val changes: Flow<Unit> = emptyFlow()

    override suspend fun evaluate(
        request: TransportAuthorizationRequest,
    ): TransportAuthorizationDecision = when (request.transport) {
        CommunicationTransport.CJ1_RF,
        CommunicationTransport.CELLULAR -> {
            TransportAuthorizationDecision.allow()
        }
        CommunicationTransport.OFFLINE_DIRECT,
        CommunicationTransport.OFFLINE_MESH,
        CommunicationTransport.MESH_GATEWAY -> {
            TransportAuthorizationDecision.deny(
                TransportAuthorizationCodes.AUTHORIZATION_NOT_CONFIGURED,
            )
        }
    }
}
