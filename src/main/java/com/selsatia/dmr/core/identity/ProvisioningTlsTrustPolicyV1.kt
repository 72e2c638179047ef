package com.selsatia.dmr.core.identity

/**
 * Provisioning TLS trust contract: a canonical IPv4 address and one to eight
 * lowercase hex SHA-256 pins of certificate SubjectPublicKeyInfo encodings.
 */
data class ProvisioningTlsTrustPolicyV1(
    val expectedIpAddress: String,
    val certificateSpkiSha256Pins: Set<String>,
) {
    init {
        // Both checks fail with a fixed code rather than echoing the rejected input.
        require(isCanonicalIpv4(expectedIpAddress)) { "PROVISIONING_TLS_IPV4_INVALID" }
        // Pins must be exactly 64 lowercase hex characters, so uppercase hex fails; there must be
        // 1 to 8 of them.
        require(
            certificateSpkiSha256Pins.isNotEmpty() &&
                certificateSpkiSha256Pins.size <= 8 &&
                certificateSpkiSha256Pins.all { pin ->
                    pin.matches(Regex("[a-f0-9]{64}"))
                },
        ) { "PROVISIONING_TLS_PINS_REQUIRED" }
    }
}
