/*
 * Enumerates five thermal states, UNKNOWN first and CRITICAL last.
 */
package com.selsatia.dmr.core.model

enum class DiagnosticThermalState {
    UNKNOWN,
    NOMINAL,
    WARM,
    HOT,
    CRITICAL,
}
