package com.selsatia.dmr.core.security

/**
 * Device/build identity used by signed capability verification.
 */
data class PrivacyDeviceBuildIdentity(
    val deviceManufacturer: String,
    val deviceModel: String,
    val moduleFirmware: String?,
    val protocolVersion: String?,
    val linkdVersion: String,
    val linkdRadioLayerSha256: String?,
)
