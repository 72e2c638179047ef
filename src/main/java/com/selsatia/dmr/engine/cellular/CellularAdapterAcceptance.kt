/*
 * Holds the identifiers and production flag that the adapter reports in its support descriptor.
 */
package com.selsatia.dmr.engine.cellular

data class CellularAdapterAcceptance(
    val implementationId: String,
    val acceptanceEvidenceId: String,
    val productionEnabled: Boolean,
)
