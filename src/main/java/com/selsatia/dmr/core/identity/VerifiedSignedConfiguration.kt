/*
 * Holds a canonical JSON configuration payload with its SHA-256 digest string, signing key id,
 * audience, device id, replay disposition and millisecond timestamps.
 */
package com.selsatia.dmr.core.identity

data class VerifiedSignedConfiguration(
    val envelopeId: String,
    val keyId: String,
    val audience: String,
    val deviceId: String,
    val canonicalPayloadJson: String,
    val payloadSha256: String,
    val verifiedAtMs: Long,
    val expiresAtMs: Long,
    val replayDisposition: SignedConfigurationReplayDisposition
)
