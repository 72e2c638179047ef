/*
 * Floor timing limits carried in a grant and checked against every floor lease.
 */
package com.selsatia.dmr.account

data class AccountCellularFloorPolicy(
    val leaseDurationMillis: Long,
    val maximumHoldMillis: Long,
)
