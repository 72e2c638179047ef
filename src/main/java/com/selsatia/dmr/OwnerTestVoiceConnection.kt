/*
 * Enumerates five connection states, from STOPPED through CONNECTING, READY and RECONNECTING to
 * FAULT.
 */
package com.selsatia.dmr

enum class OwnerTestVoiceConnection {
    STOPPED,
    CONNECTING,
    READY,
    RECONNECTING,
    FAULT
}
