/*
 * Names four privacy capability evidence states; each ordinal follows declaration order.
 */
package com.selsatia.dmr.feature.privacy

enum class PrivacyCapabilityEvidenceState {
    REGISTRY_ABSENT,
    BLOCKED,
    REQUIRES_REVERIFICATION,
    VERIFIED_CAPABILITY_ONLY,
}
