/*
 * Cellular authorization for an account, tied to one talkgroup and role. Construction throws an
 * IllegalArgumentException whose message is an error code when any field is malformed.
 */
package com.selsatia.dmr.account

import java.time.Instant

data class AccountCellularAuthorization(
    val contextId: String,
    val bearerToken: String,
    val userId: String,
    val deviceId: String,
    val installationId: String,
    val talkgroupId: String,
    val talkgroupName: String,
    val role: LinkdTalkgroupRole,
    val expiresAt: Instant,
) {
    init {
        require(contextId.matches(Regex("account_[a-f0-9]{64}"))) { "ACCOUNT_CELLULAR_CONTEXT_INVALID" }
        require(isValidOpaqueSessionToken(bearerToken)) { "ACCOUNT_CELLULAR_SESSION_INVALID" }
        require(isCanonicalUuid(userId) && isCanonicalUuid(deviceId) && isCanonicalUuid(installationId)) { "ACCOUNT_CELLULAR_IDENTITY_INVALID" }
        // Names must have 2 to 80 characters, with no control characters below space and no DEL,
        // so a one-character name fails.
        require(isCanonicalUuid(talkgroupId) && talkgroupName.length in 2..80 && talkgroupName.all { it >= ' ' && it != '\u007F' }) { "ACCOUNT_CELLULAR_TALKGROUP_INVALID" }
        require(expiresAt.toEpochMilli() > 0L) { "ACCOUNT_CELLULAR_EXPIRY_INVALID" }
    }

    /**
     * Requires expiry strictly after now, so an authorization that expires exactly at now already
     * counts as stale.
     */
    fun isCurrent(now: Instant = Instant.now()): Boolean = expiresAt.isAfter(now)
    override fun toString(): String =
        "AccountCellularAuthorization(contextId=<redacted>, bearerToken=<redacted>, userId=<redacted>, deviceId=<redacted>, installationId=<redacted>, talkgroupId=<redacted>, talkgroupName=<redacted>, role=$role, expiresAt=$expiresAt)"
}
