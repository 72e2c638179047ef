/*
 * Immutable talkgroup summary with role, member count and optional description.
 */
package com.selsatia.dmr.account

data class LinkdCloudTalkgroup(
    val id: String,
    val name: String,
    val description: String?,
    val role: LinkdTalkgroupRole,
    val memberCount: Int,
    val createdAt: String,
)
