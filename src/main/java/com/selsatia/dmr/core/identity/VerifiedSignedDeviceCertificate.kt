/*
 * Pairs canonical certificate JSON with its claims, the issuer key id and the verification time in
 * milliseconds.
 */
package com.selsatia.dmr.core.identity

data class VerifiedSignedDeviceCertificate(
    val canonicalCertificateJson: String,
    val claims: DeviceCertificateClaims,
    val verifiedAtMs: Long,
    val trustedIssuerKeyId: String
)
