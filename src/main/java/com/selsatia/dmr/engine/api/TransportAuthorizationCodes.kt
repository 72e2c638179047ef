/*
 * Stable code strings for TransportAuthorizationDecision; each uses only uppercase letters and
 * underscores within 96 characters, so it passes the decision's code check.
 */
package com.selsatia.dmr.engine.api

object TransportAuthorizationCodes {
    const val AUTHORIZED = "TRANSPORT_AUTHORIZED"
    const val AUTHORIZATION_NOT_CONFIGURED = "TRANSPORT_AUTHORIZATION_NOT_CONFIGURED"
    const val AUTHORIZATION_MONITOR_FAILED = "TRANSPORT_AUTHORIZATION_MONITOR_FAILED"
    const val AUTHORIZATION_GATE_FAILED = "TRANSPORT_AUTHORIZATION_GATE_FAILED"
    const val AUTHORIZATION_CONTEXT_CHANGED = "TRANSPORT_AUTHORIZATION_CONTEXT_CHANGED"
}
