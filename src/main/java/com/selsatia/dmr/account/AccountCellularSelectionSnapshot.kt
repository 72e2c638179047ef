/*
 * Pairs a canonical talkgroup ID with a selection-intent generation as one comparable value.
 */
package com.selsatia.dmr.account

data class AccountCellularSelectionSnapshot(
    val canonicalTalkgroupId: String,
    val selectionIntentGeneration: Long,
)
