package com.selsatia.dmr.core.security

/**
 * Result of registry verification with its capability records and invalidations.
 */
class VerifiedPrivacyCapabilityRegistry(
    val registryId: String,
    val keyId: String,
    val sequence: Long,
    val payloadSha256: String,
    val previousPayloadSha256: String?,
    val status: PrivacyRegistryVerificationStatus,
    val issuedAtEpochMs: Long,
    val expiresAtEpochMs: Long,
    val records: List<VerifiedPrivacyCapabilityRecord>,
    val invalidations: List<PrivacyRegistryInvalidation>,
)
