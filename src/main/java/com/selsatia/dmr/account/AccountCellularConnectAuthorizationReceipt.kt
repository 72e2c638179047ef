/*
 * Pairs an authorization context id with a talkgroup id that connect checks against the selection.
 */
package com.selsatia.dmr.account

data class AccountCellularConnectAuthorizationReceipt(
    val authorizationContextId: String,
    val canonicalTalkgroupId: String,
)
