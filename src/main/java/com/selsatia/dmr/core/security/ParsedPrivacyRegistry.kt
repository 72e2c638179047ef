/*
 * Carries the fields parsed from a privacy registry payload until the caller has the payload
 * digest needed to build the verified registry.
 */
package com.selsatia.dmr.core.security

/**
 * Private, so only code in this file can create or convert it.
 */
private data class ParsedPrivacyRegistry(
    val registryId: String,
    val keyId: String,
    val sequence: Long,
    val previousPayloadSha256: String?,
    val status: PrivacyRegistryVerificationStatus,
    val issuedAtEpochMs: Long,
    val expiresAtEpochMs: Long,
    val records: List<VerifiedPrivacyCapabilityRecord>,
    val invalidations: List<PrivacyRegistryInvalidation>,
) {
    /**
     * The digest comes from the argument rather than parsed state, status becomes
     * verificationStatus, and both lists pass through immutableList().
     */
    fun toVerifiedRegistry(payloadSha256: String): VerifiedPrivacyCapabilityRegistry =
        VerifiedPrivacyCapabilityRegistry(
            registryId = registryId,
            keyId = keyId,
            sequence = sequence,
            payloadSha256 = payloadSha256,
            previousPayloadSha256 = previousPayloadSha256,
            verificationStatus = status,
            issuedAtEpochMs = issuedAtEpochMs,
            expiresAtEpochMs = expiresAtEpochMs,
            records = records.immutableList(),
            invalidations = invalidations.immutableList(),
        )
}
