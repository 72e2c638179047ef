/*
 * Lists connection conditions; this enum defines no transitions between them.
 */
package com.selsatia.dmr.engine.api

enum class CommunicationConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DEGRADED,
    OUT_OF_RANGE,
    FAULT
}
