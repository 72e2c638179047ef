/*
 * Holds privacy capability evidence for display, built only through the companion factories
 * because the constructor is private and the annotation keeps copy private too. Every instance
 * passes the init checks, so a verified state cannot exist without its fixed reason code, a record
 * ID and at least one target.
 */
package com.selsatia.dmr.feature.privacy

/**
 * UI-facing capability evidence state. A verified capability always carries a record ID
 * and at least one verified target.
 */
@ConsistentCopyVisibility
data class PrivacyCapabilityEvidenceUi private constructor(
    val state: PrivacyCapabilityEvidenceState,
    val reasonCode: String,
    val recordId: String? = null,
    val verifiedTargets: List<String> = emptyList(),
) {

    /**
     * Reads true only for the verified state paired with CAPABILITY_VERIFIED, a pairing init
     * already enforces.
     */
    val capabilityVerified: Boolean
        get() = state == PrivacyCapabilityEvidenceState.VERIFIED_CAPABILITY_ONLY &&
            reasonCode == "CAPABILITY_VERIFIED"

    /** Evidence alone never permits encrypted transmit in production. */
    val productionEncryptedTransmitAllowed: Boolean
        get() = false

    init {
        // Reason codes must be 1 to 96 uppercase letters, digits or underscores: "ABC_1" passes,
        // while "abc" or "" throw IllegalArgumentException.
        require(reasonCode.matches(Regex("[A-Z0-9_]{1,96}")))
        recordId?.let { require(it.isNotBlank()) }
        verifiedTargets.forEach { require(it.isNotBlank()) }
        if (state == PrivacyCapabilityEvidenceState.VERIFIED_CAPABILITY_ONLY) {
            require(reasonCode == "CAPABILITY_VERIFIED")
            require(!recordId.isNullOrBlank())
            require(verifiedTargets.isNotEmpty())
        }
    }

    companion object {
        fun absent(): PrivacyCapabilityEvidenceUi = PrivacyCapabilityEvidenceUi(
            state = PrivacyCapabilityEvidenceState.REGISTRY_ABSENT,
            reasonCode = "REGISTRY_ABSENT",
        )

        /**
         * The caller's reason code is checked by init, and the targets are always empty.
         */
        fun blocked(reasonCode: String, recordId: String? = null): PrivacyCapabilityEvidenceUi =
            PrivacyCapabilityEvidenceUi(PrivacyCapabilityEvidenceState.BLOCKED, reasonCode, recordId)

        /**
         * Previous targets may be empty, but a blank entry throws.
         */
        fun requiresReverification(
            reasonCode: String,
            recordId: String? = null,
            previousTargets: List<String> = emptyList(),
        ): PrivacyCapabilityEvidenceUi = PrivacyCapabilityEvidenceUi(
            state = PrivacyCapabilityEvidenceState.REQUIRES_REVERIFICATION,
            reasonCode = reasonCode,
            recordId = recordId,
            verifiedTargets = previousTargets,
        )

        /**
         * An empty target list or a blank record ID makes init throw.
         */
        fun verifiedCapability(recordId: String, verifiedTargets: List<String>): PrivacyCapabilityEvidenceUi =
            PrivacyCapabilityEvidenceUi(
                state = PrivacyCapabilityEvidenceState.VERIFIED_CAPABILITY_ONLY,
                reasonCode = "CAPABILITY_VERIFIED",
                recordId = recordId,
                verifiedTargets = verifiedTargets,
            )
    }
}
