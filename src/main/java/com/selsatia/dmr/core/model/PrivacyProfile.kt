/*
 * Holds one privacy profile: its algorithm, optional key id and slot, encrypted key blob,
 * interoperability status and verification record.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

/**
 * The key blob's field is JVM-transient, so serializers honoring that flag omit it.
 */
data class PrivacyProfile(
    val id: String,
    val name: String,
    val algorithm: PrivacyAlgorithm,
    val keyId: Int?,
    val keySlot: Int?,
    @Transient val encryptedKeyBlob: ByteArray?,
    val interopStatus: InteropStatus,
    val verifiedMotorolaModels: List<String> = emptyList(),
    val verifiedModuleFirmware: String? = null,
    val verifiedAppVersion: String? = null,
    val verifiedAt: Instant? = null,
    val rotationAt: Instant? = null,
)
