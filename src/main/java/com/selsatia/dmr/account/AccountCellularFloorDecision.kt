/*
 * Outcome of a floor request: granted, or denied with a code and a busy flag.
 */
package com.selsatia.dmr.account

sealed interface AccountCellularFloorDecision {
    data object Granted : AccountCellularFloorDecision
    data class Denied(val code: String, val busy: Boolean = false) : AccountCellularFloorDecision
}
