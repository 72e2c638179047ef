/*
 * One outgoing direct-peer message held in a Room queue, keyed by messageId, with raw payload
 * bytes, millisecond creation and expiry times, and indexes on destination and expiry.
 */
package com.selsatia.dmr.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

@Entity(
    tableName = "direct_peer_outgoing",
    indices = [Index(value = ["destinationPeerId"]), Index(value = ["expiresAtMs"])]
)
@TypeConverters(LinkdTypeConverters::class)
data class DirectPeerOutgoingEntity(
    @PrimaryKey val messageId: String,
    val sourcePeerId: String,
    val destinationPeerId: String,
    val kind: String,
    val priority: String,
    val createdAtMs: Long,
    val expiresAtMs: Long,
    val payload: ByteArray,
)
