/*
 * Reason codes for opening a received voice frame.
 */
package com.selsatia.dmr.engine.cellular

enum class CellularVoiceFrameOpenCode {
    ACCEPTED,
    CLOSED,
    STRUCTURE_INVALID,
    WRONG_CALL,
    NOT_CURRENT,
    DUPLICATE,
    TOO_OLD,
    AUTHENTICATION_FAILED,
    CRYPTO_FAILURE
}
