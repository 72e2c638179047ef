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

/** Codes in diagnostics: letters, digits, '_', '.', '-', at most 48. */
internal val SAFE_CODE_PATTERN = Regex("[A-Za-z0-9_.-]{1,48}")

/** Firmware versions in diagnostics: letters, digits, '_', '.', '+', '-', at most 96. */
internal val SAFE_VERSION_PATTERN = Regex("[A-Za-z0-9_.+-]{1,96}")
