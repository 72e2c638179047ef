/*
 * Department record with its cellular talkgroup id and its member and online counts.
 */
package com.selsatia.dmr.business

data class BusinessDepartment(
    val id: String,
    val name: String,
    val position: Int,
    val cellularTalkgroupId: String,
    val memberCount: Int,
    val onlineCount: Int,
)
