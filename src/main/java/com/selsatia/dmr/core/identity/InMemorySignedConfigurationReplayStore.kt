/*
 * Records replay claims in memory by nonce under one lock. Each claim resolves to CLAIMED,
 * EXACT_RETRY or CONFLICT.
 */
package com.selsatia.dmr.core.identity

import java.util.LinkedHashMap

class InMemorySignedConfigurationReplayStore : SignedConfigurationReplayStore {
    private val lock = Any()
    private val claims = LinkedHashMap<String, SignedConfigurationReplayClaim>()

    override suspend fun claim(
        claim: SignedConfigurationReplayClaim,
    ): SignedConfigurationReplayClaimResult = synchronized(lock) {
        // claim never looks at expiry, so an expired nonce still blocks reuse until pruneExpired
        // removes it.
        val existing = claims[claim.nonce]
        when {
            existing == null -> {
                claims[claim.nonce] = claim
                SignedConfigurationReplayClaimResult.CLAIMED
            }
            existing == claim -> SignedConfigurationReplayClaimResult.EXACT_RETRY
            else -> SignedConfigurationReplayClaimResult.CONFLICT
        }
    }

    /**
     * A claim with expiresAtMs equal to nowMs counts as expired. Keys are gathered before removal,
     * and the method returns how many were removed.
     */
    fun pruneExpired(nowMs: Long): Int = synchronized(lock) {
        val expired = claims
            .filterValues { it.expiresAtMs <= nowMs }
            .keys
            .toList()
        expired.forEach(claims::remove)
        expired.size
    }
}
