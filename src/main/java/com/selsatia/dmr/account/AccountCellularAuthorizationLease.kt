/*
 * Holds a lease's id, active flag, expiry instant and refresh interval.
 */
package com.selsatia.dmr.account

import java.time.Instant

data class AccountCellularAuthorizationLease(
    val id: String,
    val active: Boolean,
    val expiresAt: Instant,
    val refreshIntervalMillis: Long,
)
