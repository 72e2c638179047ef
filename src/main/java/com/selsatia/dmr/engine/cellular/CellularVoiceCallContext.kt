package com.selsatia.dmr.engine.cellular

/**
 * One call as the voice ciphers see it; the call is valid from startedAtMs until expiresAtMs.
 */
data class CellularVoiceCallContext(
    val callId: String,
    val sourceRadioId: Int,
    val address: CellularVoiceAddress,
    val startedAtMs: Long,
    val expiresAtMs: Long,
)
