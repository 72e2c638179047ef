package com.selsatia.dmr.core.identity

/**
 * A provisioned identity after its certificate verified against the issuer and the device key.
 */
data class PersistedDeviceIdentity(
    val canonicalCertificateJson: String,
    val claims: DeviceCertificateClaims,
    val publicKeyFingerprintSha256Hex: String,
    val verifiedAtEpochMillis: Long,
    val trustedIssuerKeyId: String,
)
