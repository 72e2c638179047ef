package com.selsatia.dmr.engine.api

/**
 * The reason a PTT attempt was refused.
 */
enum class PttDenyReason {
    /**
     * Exactly one reason per refusal; PttGrant.Denied pairs it with a code string.
     */
    NOT_CONNECTED,
    RECEIVING,
    CHANNEL_BUSY,
    RECEIVE_ONLY,
    NO_CHANNEL,
    FLOOR_BUSY,
    TRANSPORT_UNAVAILABLE,
    SAFETY_BLOCKED,
    INTERNAL_ERROR,
}
