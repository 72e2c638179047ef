/*
 * Room row for a pending signed-configuration receipt, one per envelopeId primary key.
 */
package com.selsatia.dmr.core.database

import androidx.room.Index
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The composite index serves lookups filtered by organization and device and sorted by creation
 * time.
 */
@Entity(
    tableName = "pending_signed_configuration_receipts",
    indices = [Index(value = ["organizationId", "deviceId", "createdAtMs"])],
)
data class PendingSignedConfigurationReceiptEntity(
    @PrimaryKey val envelopeId: String,
    val organizationId: String,
    val deviceId: String,
    val outcome: String,
    val appliedConfigVersion: String?,
    val createdAtMs: Long,
)
