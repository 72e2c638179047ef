/*
 * The kinds of radio events that RadioEvent can report; each RadioEvent carries exactly one kind.
 */
package com.selsatia.dmr.core.model

enum class RadioEventType {
    CONNECTED,
    DISCONNECTED,
    RX_STARTED,
    RX_ENDED,
    TX_STARTED,
    TX_ENDED,
    TX_TIMEOUT_WARNING,
    TX_TIMEOUT,
    SCAN_STARTED,
    SCAN_STOPPED,
    SCAN_NUISANCE_DELETED,
    CHANNEL_CHANGED,
    EMERGENCY,
    FAULT
}
