/*
 * Stored form of certificate claims, with value equality as a data class.
 */
package com.selsatia.dmr.cellular

internal data class PersistedCertificateClaims(
    val issuer: String,
    val networkId: String,
    val devicePublicKeySpkiSha256: String,
    val privateCallsAllowed: Boolean,
    val role: String,
    val revocationEpoch: Long,
)
