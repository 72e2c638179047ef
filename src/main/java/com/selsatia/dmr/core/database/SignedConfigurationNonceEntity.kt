package com.selsatia.dmr.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The nonce is the primary key, so a nonce can be claimed once. The expiry index serves pruning.
 */
@Entity(
    tableName = "signed_configuration_nonces",
    indices = [Index("envelope_id"), Index("expires_at_ms")],
)
data class SignedConfigurationNonceEntity(
    @PrimaryKey
    @ColumnInfo("nonce")
    val nonce: String,
    @ColumnInfo("envelope_id")
    val envelopeId: String,
    @ColumnInfo("signed_message_sha256")
    val signedMessageSha256: String,
    @ColumnInfo("expires_at_ms")
    val expiresAtMs: Long,
)
