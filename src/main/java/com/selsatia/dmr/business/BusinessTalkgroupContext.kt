/*
 * Flat value linking one talkgroup id to organization, property and department ids and names, plus
 * member and online counts as plain Ints.
 */
package com.selsatia.dmr.business

data class BusinessTalkgroupContext(
    val talkgroupId: String,
    val organizationId: String,
    val organizationName: String,
    val organizationIndustry: BusinessIndustry,
    val displayLabels: BusinessDisplayLabels,
    val propertyId: String,
    val propertyName: String,
    val departmentId: String,
    val departmentName: String,
    val memberCount: Int,
    val onlineCount: Int
)
