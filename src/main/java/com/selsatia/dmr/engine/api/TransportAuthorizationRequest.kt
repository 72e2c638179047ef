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

/**
 * An opaque stable identifier: 1 to 128 letters, digits or underscores, as the account
 * ("account_<hex>") and mesh ("MESH_AUTHORIZATION_7") gates issue them.
 */
internal fun validAuthorizationContextId(value: String): Boolean =
    value.matches(Regex("[A-Za-z0-9_]{1,128}"))
