/*
 * Operations a transport authorization request can ask a gate about.
 */
package com.selsatia.dmr.engine.api

enum class TransportAuthorizationOperation {
    SELECT,
    CONNECT,
    ACTIVE_OPERATION,
    PTT,
}
