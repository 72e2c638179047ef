/*
 * Immutable record of one talkgroup member's ids, display name, role and join time.
 */
package com.selsatia.dmr.account

data class LinkdTalkgroupMember(
    val userId: String,
    val linkdId: String,
    val displayName: String,
    val role: LinkdTalkgroupRole,
    val joinedAt: String,
)
