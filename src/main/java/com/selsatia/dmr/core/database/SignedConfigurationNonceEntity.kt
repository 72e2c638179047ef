/*
 * Room row for a claimed nonce, keyed on the nonce so a second claim conflicts, with expiresAtMs
 * indexed for pruning.
 */
package com.selsatia.dmr.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "signed_configuration_nonces",
    indices = [Index("expiresAtMs")],
)
data class SignedConfigurationNonceEntity(
    @PrimaryKey
    val nonce: String,
    val envelopeId: String,
    val signedMessageSha256: String,
    val expiresAtMs: Long,
)
