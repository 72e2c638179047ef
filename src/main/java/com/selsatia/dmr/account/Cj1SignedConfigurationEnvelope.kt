/*
 * Wraps a signed configuration payload with its key, audience, nonce, validity window and
 * signature. The payload is kept both as a parsed object and as canonical JSON text.
 */
package com.selsatia.dmr.account

import java.time.Instant

data class Cj1SignedConfigurationEnvelope(
    val version: Int,
    val id: String,
    val keyId: String,
    val audience: String,
    val nonce: String,
    val issuedAt: Instant,
    val notBefore: Instant,
    val expiresAt: Instant,
    val payload: Cj1SignedConfigurationPayload,
    val canonicalPayloadJson: String,
    val signature: String,
) {
    init {
        require(version == 1)
        // Throws IllegalArgumentException when notBefore precedes issuedAt or expiresAt does not
        // follow notBefore; issuedAt t, notBefore t, expiresAt t+1 passes.
        require(notBefore >= issuedAt && expiresAt > notBefore)
    }

    /**
     * Masks nonce, payload and signature, and omits the times and canonical JSON.
     */
    override fun toString(): String =
        "Cj1SignedConfigurationEnvelope(" +
            "version=$version, id=$id, keyId=$keyId, audience=$audience, " +
            "nonce=<redacted>, payload=<redacted>, signature=<redacted>)"
}
