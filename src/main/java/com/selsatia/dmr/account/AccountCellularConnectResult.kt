package com.selsatia.dmr.account

/**
 * Dispatched means Arm and selection were handed off, not that the link is up.
 */
sealed interface AccountCellularConnectResult {
    data object Dispatched : AccountCellularConnectResult

    /**
     * Another Connect is still running on this coordinator.
     */
    data object AlreadyInFlight : AccountCellularConnectResult

    data class Rejected(val message: String) : AccountCellularConnectResult
}
