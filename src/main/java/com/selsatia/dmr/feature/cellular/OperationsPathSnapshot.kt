/*
 * Immutable view of one operations path with its health and switch mode, rejecting any switch
 * reason that lacks a non-blank source.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsPathSnapshot(
    val path: OperationsPath,
    val health: OperationsPathHealth,
    val switchMode: OperationsSwitchMode,
    val switchReason: String? = null,
    val source: String? = null
) {
    init {
        if (switchReason != null) {
            // A reason paired with a null, empty or whitespace-only source throws
            // IllegalArgumentException at construction.
            require(!source.isNullOrBlank()) {
                "A switch reason requires a real state source."
            }
        }
    }

    /**
     * Computed on each read, so a copy with a new health value reports the matching availability.
     */
    val available: Boolean
        get() = health == OperationsPathHealth.READY || health == OperationsPathHealth.DEGRADED
}

/** The path before any cellular path has been reported. */
internal fun unavailableOperationsPath(): OperationsPathSnapshot = OperationsPathSnapshot(
    path = OperationsPath.CELLULAR,
    health = OperationsPathHealth.UNAVAILABLE,
    switchMode = OperationsSwitchMode.MANUAL,
)
