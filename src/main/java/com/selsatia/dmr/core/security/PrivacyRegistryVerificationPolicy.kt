/*
 * Holds the size, count and time limits used to verify a privacy registry, with defaults of 128
 * KiB envelopes, 96 KiB payloads and a 90-day lifetime. Any value outside its range makes
 * construction throw IllegalArgumentException.
 */
package com.selsatia.dmr.core.security

data class PrivacyRegistryVerificationPolicy(
    val maximumEnvelopeBytes: Int = 128 * 1024,
    val maximumPayloadBytes: Int = 96 * 1024,
    val maximumRegistryLifetimeMs: Long = 90L * 24L * 60L * 60L * 1000L,
    val maximumFutureClockSkewMs: Long = 5L * 60L * 1000L,
    val maximumRecords: Int = 256,
    val maximumInvalidations: Int = 1024,
    val maximumTargetsPerRecord: Int = 32
) {
    init {
        require(1024 <= maximumEnvelopeBytes && maximumEnvelopeBytes <= 1024 * 1024)
        // The payload must be strictly smaller than the envelope, so with the 1024-byte payload
        // floor the envelope must be at least 1025 bytes.
        require(1024 <= maximumPayloadBytes && maximumPayloadBytes < maximumEnvelopeBytes)
        require(1L <= maximumRegistryLifetimeMs && maximumRegistryLifetimeMs <= 366L * 24L * 60L * 60L * 1000L)
        require(0L <= maximumFutureClockSkewMs && maximumFutureClockSkewMs <= 60L * 60L * 1000L)
        require(1 <= maximumRecords && maximumRecords <= 10_000)
        require(1 <= maximumInvalidations && maximumInvalidations <= 100_000)
        require(1 <= maximumTargetsPerRecord && maximumTargetsPerRecord <= 256)
    }
}
