/*
 * Holds one device configuration's privacy capability: firmware and version strings, a key id
 * range, evidence hashes, per-feature matrix flags and a validity window. The constructor is
 * internal, and @ConsistentCopyVisibility makes copy internal as well, so records can only be
 * built or changed inside this module. One derived property folds the feature flags into a single
 * verdict.
 */
package com.selsatia.dmr.core.security

/**
 * Privacy capability of one device configuration together with its verification matrix results.
 */
@ConsistentCopyVisibility
data class VerifiedPrivacyCapabilityRecord internal constructor(
    val recordId: String,
    val status: PrivacyRecordVerificationStatus,
    val deviceManufacturer: String,
    val deviceModel: String,
    val moduleFirmware: String,
    val protocolVersion: String,
    val appVersion: String,
    val linkdRadioLayerSha256: String,
    val privacyAlgorithm: String,
    val keyIdMinimum: Int,
    val keyIdMaximum: Int,
    val matrixEvidenceSha256: String,
    val motorolaModelFirmware: List<String>,
    val repeaterModelFirmware: List<String>,
    val directBidirectional: Boolean,
    val repeaterBidirectional: Boolean,
    val slotOne: Boolean,
    val slotTwo: Boolean,
    val groupCall: Boolean,
    val privateCall: Boolean,
    val lateEntry: Boolean,
    val wrongKeyRejected: Boolean,
    val wrongKeyIdRejected: Boolean,
    val persistence: Boolean,
    val verifiedAtEpochMs: Long,
    val validUntilEpochMs: Long,
) {
    /**
     * True only when all ten flags are true, so a record that passes everything except persistence
     * yields false; status, key id range and validity times are not consulted here.
     */
    val passesFullMatrix: Boolean
        get() = directBidirectional &&
            repeaterBidirectional &&
            slotOne &&
            slotTwo &&
            groupCall &&
            privateCall &&
            lateEntry &&
            wrongKeyRejected &&
            wrongKeyIdRejected &&
            persistence
}
