/*
 * Records reconnect counters, the last backoff and the last result code, and rejects inconsistent
 * values at construction.
 */
package com.selsatia.dmr.core.model

data class DiagnosticReconnectState(
    val attemptCount: Int,
    val successfulReconnectCount: Int,
    val lastBackoffMs: Long?,
    val lastResultCode: String?,
) {
    init {
        require(attemptCount >= 0)
        // Successes can never exceed attempts, so zero attempts allows only zero successes.
        require(successfulReconnectCount in 0..attemptCount)
        require(lastBackoffMs == null || lastBackoffMs >= 0)
        lastResultCode?.let { require(SAFE_CODE_PATTERN.matches(it)) }
    }
}
