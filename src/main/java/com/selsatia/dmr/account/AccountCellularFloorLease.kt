/*
 * A server floor lease with its request id, acquire time, expiry and hard expiry.
 */
package com.selsatia.dmr.account

import java.time.Instant

data class AccountCellularFloorLease(
    val id: String,
    val requestId: String,
    val acquiredAt: Instant,
    val expiresAt: Instant,
    val hardExpiresAt: Instant,
)
