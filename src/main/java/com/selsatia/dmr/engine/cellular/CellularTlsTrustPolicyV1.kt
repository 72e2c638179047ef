package com.selsatia.dmr.engine.cellular

/**
 * A named TLS trust policy: lowercase hex SHA-256 pins of the accepted certificates'
 * SubjectPublicKeyInfo encodings.
 */
data class CellularTlsTrustPolicyV1(
    val policyId: String,
    val certificateSpkiSha256Pins: Set<String>,
)
