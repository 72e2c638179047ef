/*
 * Floor request outcome: Granted carries a lease, while Denied carries a reason plus a diagnostic
 * code.
 */
package com.selsatia.dmr.engine.cellular

sealed interface CellularFloorDecision {
    data class Granted(val lease: CellularFloorLease) : CellularFloorDecision
    data class Denied(val reason: CellularFloorDenyReason, val diagnosticCode: String) : CellularFloorDecision
}
