package com.selsatia.dmr.core.model

/** High-level, secret-free module state. */
enum class DiagnosticModuleState {
    /**
     * Ordinals follow this declaration order; reordering changes ordinal and compareTo results.
     */
    ABSENT,
    INITIALIZING,
    READY,
    DEGRADED,
    FAULT,
}
