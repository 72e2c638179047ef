/*
 * Holds a thermal state plus an optional rounded reading, range-checked on construction.
 */
package com.selsatia.dmr.core.model

data class DiagnosticThermalSnapshot(
    val state: DiagnosticThermalState,
    val roundedCelsius: Int?,
) {
    init {
        // A null reading skips the range check.
        require(roundedCelsius == null || roundedCelsius in -40..150)
    }
}
