/*
 * Lists the states a connection can be in.
 */
package com.selsatia.dmr.core.model

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    INITIALIZING,
    CONNECTED,
    FAULT,
}
