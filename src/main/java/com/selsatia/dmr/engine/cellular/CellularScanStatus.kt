/*
 * Snapshot of scan state: only phase and code are required, and the ids default to null.
 */
package com.selsatia.dmr.engine.cellular

data class CellularScanStatus(
    val phase: CellularScanPhase,
    val code: String,
    val requestedScanListId: String? = null,
    val effectiveScanListId: String? = null,
    val scanSessionId: String? = null
)
