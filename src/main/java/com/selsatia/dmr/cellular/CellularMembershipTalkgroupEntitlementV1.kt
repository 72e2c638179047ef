/*
 * Immutable record of one radio's membership on a talkgroup: its role, maximum priority, emergency
 * permission, evidence id and validity window.
 */
package com.selsatia.dmr.cellular

import java.time.Instant

data class CellularMembershipTalkgroupEntitlementV1(
    val networkId: String,
    val talkgroupId: Int,
    val radioId: Int,
    val certificateId: String,
    val role: CellularTalkgroupMembershipRoleV1,
    val maximumPriority: Int,
    val emergencyAllowed: Boolean,
    val authorizationEvidenceId: String,
    val issuedAt: Instant,
    val expiresAt: Instant,
)
