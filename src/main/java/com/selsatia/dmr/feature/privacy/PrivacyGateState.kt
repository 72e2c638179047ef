package com.selsatia.dmr.feature.privacy

/** Gate inputs: build type, connected module firmware, app version and capability evidence. */
data class PrivacyGateState(
    val productionBuild: Boolean,
    val connectedModuleFirmware: String?,
    val appVersion: String,
    val capabilityEvidence: PrivacyCapabilityEvidenceUi = PrivacyCapabilityEvidenceUi.absent(),
)
