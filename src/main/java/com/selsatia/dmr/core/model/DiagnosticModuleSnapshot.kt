package com.selsatia.dmr.core.model

data class DiagnosticModuleSnapshot(
    val state: DiagnosticModuleState,
    val firmwareVersion: String?,
    val lastErrorCode: String?,
) {
    /**
     * Throws IllegalArgumentException if a non-null version or code fails its pattern.
     */
    init {
        firmwareVersion?.let { require(SAFE_VERSION_PATTERN.matches(it)) }
        lastErrorCode?.let { require(SAFE_CODE_PATTERN.matches(it)) }
    }
}
