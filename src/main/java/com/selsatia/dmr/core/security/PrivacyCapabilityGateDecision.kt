package com.selsatia.dmr.core.security

/**
 * The capability flag needs both status and reason to match. A VERIFIED_CAPABILITY_ONLY status
 * paired with any other reason still reads as unverified.
 */
data class PrivacyCapabilityGateDecision(
    val status: PrivacyCapabilityGateStatus,
    val reason: PrivacyCapabilityGateReason,
    val recordId: String? = null,
    val keyIdRange: IntRange? = null,
    val verifiedMotorolaTargets: List<String> = emptyList(),
    val verifiedRepeaterTargets: List<String> = emptyList(),
) {
    /** This means the exact supported hardware/build has a signed, current capability verification. */
    val motorolaEnhancedPrivacyCapabilityVerified: Boolean
        get() = status == PrivacyCapabilityGateStatus.VERIFIED_CAPABILITY_ONLY &&
            reason == PrivacyCapabilityGateReason.CAPABILITY_VERIFIED

    /** Always false. Capability verification is not production enablement. */
    val productionEncryptedTransmitAllowed: Boolean
        get() = false
}
