/*
 * Outcome of a transport authorization check, validated on construction so that no invalid
 * instance can exist. The allow and deny factories build instances; allow defaults to the
 * AUTHORIZED code, and deny never carries a context id.
 */
package com.selsatia.dmr.engine.api

data class TransportAuthorizationDecision(
    val authorized: Boolean,
    val code: String,
    val authorizationContextId: String? = null,
) {
    init {
        // A code must be 1 to 96 characters from A to Z, 0 to 9 or underscore, so a lowercase code
        // such as "ok" throws IllegalArgumentException.
        require(code.matches(Regex("[A-Z0-9_]{1,96}"))) {
            "Transport authorization codes must be stable uppercase identifiers."
        }
        require(
            authorizationContextId == null ||
                validAuthorizationContextId(authorizationContextId),
        ) {
            "Transport authorization context identifiers must be opaque stable identifiers."
        }
        // Only allowed decisions may carry a context id, so constructing one with authorized false
        // and a context id throws.
        require(authorized || authorizationContextId == null) {
            "Denied transport authorization decisions cannot carry an authorization context."
        }
    }

    companion object {
        fun allow(
            code: String = TransportAuthorizationCodes.AUTHORIZED,
            authorizationContextId: String? = null,
        ): TransportAuthorizationDecision = TransportAuthorizationDecision(
            authorized = true,
            code = code,
            authorizationContextId = authorizationContextId,
        )
        fun deny(code: String): TransportAuthorizationDecision =
            TransportAuthorizationDecision(false, code)
    }
}
