/*
 * Holds a signed configuration: version, identifiers, audience, nonce, three time strings,
 * canonical payload bytes and signature.
 */
package com.selsatia.dmr.core.identity

data class SignedConfigurationEnvelope(
    val version: Int,
    val id: String,
    val keyId: String,
    val audience: String,
    val nonce: String,
    val issuedAt: String,
    val notBefore: String,
    val expiresAt: String,
    val canonicalPayloadUtf8: ByteArray,
    val signature: ByteArray,
)
