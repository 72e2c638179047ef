package com.selsatia.dmr.core.identity

/**
 * What a signed configuration must match: the audience and device it is addressed to, the
 * Ed25519 keys (X.509 SubjectPublicKeyInfo bytes) trusted by key id, and the time limits.
 */
data class SignedConfigurationTrust(
    val expectedAudience: String,
    val expectedDeviceId: String,
    val trustedEd25519KeysById: Map<String, ByteArray>,
    val maximumLifetimeMs: Long,
    val allowedClockSkewMs: Long,
)
