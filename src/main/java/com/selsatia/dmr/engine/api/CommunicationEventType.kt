/*
 * Names the kinds of communication events: start/end pairs for connection, receive, transmit and
 * scan, plus single signals such as FAULT.
 */
package com.selsatia.dmr.engine.api

enum class CommunicationEventType {
    CONNECTED, DISCONNECTED,
    RECEIVE_STARTED, RECEIVE_ENDED,
    TRANSMIT_STARTED, TRANSMIT_ENDED,
    TRANSMIT_TIMEOUT_WARNING, TRANSMIT_TIMEOUT,
    SCAN_STARTED, SCAN_STOPPED,
    CHANNEL_CHANGED,
    FLOOR_GRANTED, FLOOR_DENIED,
    EMERGENCY,
    ROUTE_CHANGED, GATEWAY_CHANGED,
    FAULT
}
