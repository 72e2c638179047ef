/*
 * Persists the direct-peer outbox, upserted by id and read oldest first, plus inbound claims that
 * admit each message id once; both tables are pruned by expiry.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DirectPeerQueueDao {
    /**
     * messageId breaks createdAtMs ties, so the order stays stable.
     */
    @Query("SELECT * FROM direct_peer_outgoing ORDER BY createdAtMs ASC, messageId ASC")
    suspend fun snapshotOutgoing(): List<DirectPeerOutgoingEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOutgoing(message: DirectPeerOutgoingEntity)

    @Query("DELETE FROM direct_peer_outgoing WHERE messageId IN (:messageIds)")
    suspend fun removeOutgoing(messageIds: Set<String>): Int

    @Query("DELETE FROM direct_peer_outgoing WHERE expiresAtMs <= :nowMs")
    suspend fun pruneExpiredOutgoing(nowMs: Long): Int

    /**
     * IGNORE turns a repeated messageId into a no-op that returns -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun claimInbound(claim: DirectPeerInboundClaimEntity): Long

    @Query("DELETE FROM direct_peer_inbound_claims WHERE expiresAtMs <= :nowMs")
    suspend fun pruneExpiredInboundClaims(nowMs: Long): Int
}
