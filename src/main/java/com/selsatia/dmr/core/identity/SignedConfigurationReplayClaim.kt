package com.selsatia.dmr.core.identity

/** One use of a nonce: the envelope and signed message it was used for, kept until expiresAtMs. */
data class SignedConfigurationReplayClaim(
    val nonce: String,
    val envelopeId: String,
    val signedMessageSha256: String,
    val expiresAtMs: Long,
)
