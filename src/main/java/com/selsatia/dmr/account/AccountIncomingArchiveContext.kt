/*
 * Bundles a bearer token with user, device and talkgroup identifiers as one value.
 */
package com.selsatia.dmr.account

data class AccountIncomingArchiveContext(
    val bearerToken: String,
    val userId: String,
    val deviceId: String,
    val talkgroupId: String,
)
