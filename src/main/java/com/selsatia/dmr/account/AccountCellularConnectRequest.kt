package com.selsatia.dmr.account

/**
 * selection is what revalidate receives and what the receipt's talkgroup must match.
 */
data class AccountCellularConnectRequest(
    val selection: AccountCellularSelectionSnapshot,
    val activityGeneration: Long,
)
