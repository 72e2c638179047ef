/*
 * Holds an inbound message id until expiresAtMs, so a repeated id conflicts on its primary key.
 */
package com.selsatia.dmr.core.database

import androidx.room.Index
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "direct_peer_inbound_claims", indices = [Index("expiresAtMs")])
data class DirectPeerInboundClaimEntity(
    @PrimaryKey val messageId: String,
    val expiresAtMs: Long,
)
