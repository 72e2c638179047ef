/*
 * Holds a session token, its expiry and the user; construction rejects tokens that fail
 * isValidOpaqueSessionToken and expiries at or before the epoch, and toString hides the token and
 * user.
 */
package com.selsatia.dmr.account

import java.time.Instant

data class AccountSession(
    val token: String,
    val expiresAt: Instant,
    val user: LinkdAccountUser,
) {
    init {
        require(isValidOpaqueSessionToken(token)) { "ACCOUNT_SESSION_TOKEN_INVALID" }
        require(expiresAt.toEpochMilli() > 0L) { "ACCOUNT_SESSION_EXPIRY_INVALID" }
    }

    override fun toString(): String = "AccountSession(token=<redacted>, expiresAt=$expiresAt, user=<redacted>)"
}
