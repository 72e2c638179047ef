package com.selsatia.dmr.engine.api

data class TransportAuthorizationRequest(
    val transport: CommunicationTransport,
    val operation: TransportAuthorizationOperation,
    val expectedAuthorizationContextId: String? = null,
) {
    /**
     * Same context-id rule as TransportAuthorizationDecision, so an id taken from an allow
     * decision passes here.
     */
    init {
        require(
            expectedAuthorizationContextId == null ||
                validAuthorizationContextId(expectedAuthorizationContextId),
        ) {
            "Transport authorization context identifiers must be opaque stable identifiers."
        }
    }
}
