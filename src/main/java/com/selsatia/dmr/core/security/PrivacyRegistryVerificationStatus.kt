/*
 * Records whether a privacy registry has passed verification.
 */
package com.selsatia.dmr.core.security

enum class PrivacyRegistryVerificationStatus {
    UNVERIFIED,
    VERIFIED
}
