/*
 * Holds a pinned issuer key, its fingerprint and the expected issuer, network and algorithm
 * values.
 */
package com.selsatia.dmr.core.identity

/**
 * Defaults: lifetime 366 days, clock skew one minute, both in milliseconds.
 */
data class IssuerTrustConfiguration(
    val expectedIssuer: String,
    val expectedNetworkId: String,
    val trustedIssuerKeyId: String,
    val expectedCertificateAlgorithm: String,
    val trustedIssuerKeyAlgorithm: String,
    val trustedIssuerPublicKeySpkiDer: ByteArray,
    val trustedIssuerPublicKeySpkiSha256: String,
    val maximumCertificateLifetimeMs: Long = 366L * 24L * 60L * 60L * 1000L,
    val allowedClockSkewMs: Long = 60_000L
)
