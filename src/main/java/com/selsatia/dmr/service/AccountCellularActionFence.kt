package com.selsatia.dmr.service

/**
 * Service-generation checkpoint for a cellular action, together with the
 * authorization context and canonical talkgroup it applies to.
 */
internal data class AccountCellularActionFence(
    val serviceGeneration: Long,
    val authorizationContextId: String,
    val canonicalTalkgroupId: String,
)
