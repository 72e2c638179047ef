package com.selsatia.dmr.core.security

/**
 * No status permits transmit, since productionEncryptedTransmitAllowed is false for all three.
 */
enum class PrivacyCapabilityGateStatus {
    /** No exact verified capability is available from currently trusted state. */
    BLOCKED,

    /** Persisted trusted capability must be reverified before the current trusted registry succeeds. */
    REQUIRES_REVERIFICATION,

    /** A current trusted registry verifies exactly this device/build; this still does not permit transmit. */
    VERIFIED_CAPABILITY_ONLY,
}
