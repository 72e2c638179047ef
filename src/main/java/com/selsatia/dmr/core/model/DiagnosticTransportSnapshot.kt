/*
 * Captures transport state with both text fields checked against one pattern and quality limited
 * to 0..100.
 */
package com.selsatia.dmr.core.model

data class DiagnosticTransportSnapshot(
    val selectedTransport: String,
    val state: DiagnosticTransportState,
    val qualityPercent: Int?,
    val latencyBucket: String?,
) {
    init {
        require(SAFE_CODE_PATTERN.matches(selectedTransport))
        // A null quality passes; 101 throws.
        require(qualityPercent == null || qualityPercent in 0..100)
        require(latencyBucket == null || SAFE_CODE_PATTERN.matches(latencyBucket))
    }
}
