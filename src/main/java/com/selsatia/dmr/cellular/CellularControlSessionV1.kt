/*
 * Holds one authenticated control session's certificate identity, device key hash, permissions and
 * timestamps as immutable values, and derives the talkgroups it may use on demand.
 */
package com.selsatia.dmr.cellular

import java.time.Instant

data class CellularControlSessionV1(
    val sessionId: String,
    val authenticationContextId: String,
    val certificateId: String,
    val issuer: String,
    val networkId: String,
    val radioId: Int,
    val signedAlias: String,
    val devicePublicKeySpkiSha256: String,
    val allowedTalkgroupIds: Set<Int>,
    val membershipTalkgroupEntitlements: List<CellularMembershipTalkgroupEntitlementV1> = emptyList(),
    val privateCallsAllowed: Boolean,
    val revocationCheckedAt: Instant,
    val certificateExpiresAt: Instant,
    val issuedAt: Instant,
    val expiresAt: Instant,
    val canonicalCertificateJson: String,
) {
    /**
     * Recomputed on every read as a set union, so duplicates collapse: allowed {1,2} plus
     * entitlement IDs [2,3] gives {1,2,3}.
     */
    val effectiveTalkgroupIds: Set<Int>
        get() = allowedTalkgroupIds + membershipTalkgroupEntitlements.map { it.talkgroupId }
}
