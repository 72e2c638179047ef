/*
 * Room row for a privacy profile, with its algorithm, optional key reference and encrypted key
 * bytes, interop verification details and timestamps, using LinkdTypeConverters for column
 * conversions.
 */
package com.selsatia.dmr.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.selsatia.dmr.core.model.InteropStatus
import com.selsatia.dmr.core.model.PrivacyAlgorithm
import java.time.Instant

/**
 * Because this data class holds a ByteArray, equality compares encryptedKeyBlob by reference, not
 * by content.
 */
@Entity(tableName = "privacy_profiles")
@TypeConverters(LinkdTypeConverters::class)
data class PrivacyProfileEntity(
    @PrimaryKey val id: String,
    val name: String,
    val algorithm: PrivacyAlgorithm,
    val keyId: Int?,
    val keySlot: Int?,
    val encryptedKeyBlob: ByteArray?,
    val interopStatus: InteropStatus,
    val verifiedMotorolaModels: List<String>,
    val verifiedModuleFirmware: String?,
    val verifiedAppVersion: String?,
    val verifiedAt: Instant?,
    val rotationAt: Instant?,
)
