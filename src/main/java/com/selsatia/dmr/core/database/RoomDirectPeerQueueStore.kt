/*
 * Backs the direct peer message queue with Room, delegating each operation to the queue DAO and
 * converting through the mapping functions. Outgoing messages are upserted, snapshotted, removed
 * by id and pruned by expiry. Inbound message ids are claimed once so that duplicates can be
 * detected, and these claims expire on their own schedule.
 */
package com.selsatia.dmr.core.database

import com.selsatia.dmr.engine.mesh.DirectPeerMessage
import com.selsatia.dmr.engine.mesh.DirectPeerQueueStore

class RoomDirectPeerQueueStore(
    private val database: LinkdDatabase,
) : DirectPeerQueueStore {
    override suspend fun upsertOutgoing(message: DirectPeerMessage) {
        database.directPeerQueueDao().upsertOutgoing(message.toEntity())
    }

    override suspend fun snapshotOutgoing(): List<DirectPeerMessage> = database.directPeerQueueDao()
        .snapshotOutgoing()
        .map { entity -> entity.toModel() }

    /**
     * An empty id set returns 0 without querying the database.
     */
    override suspend fun removeOutgoing(messageIds: Set<String>): Int = if (messageIds.isEmpty()) {
        0
    } else {
        database.directPeerQueueDao().removeOutgoing(messageIds)
    }

    override suspend fun pruneExpiredOutgoing(nowMs: Long): Int = database.directPeerQueueDao()
        .pruneExpiredOutgoing(nowMs)

    /**
     * Returns false when the insert reports row id -1, meaning this message id already holds a
     * claim.
     */
    override suspend fun claimInbound(
        messageId: String,
        expiresAtMs: Long,
    ): Boolean = database.directPeerQueueDao()
        .claimInbound(DirectPeerInboundClaimEntity(messageId = messageId, expiresAtMs = expiresAtMs)) != -1L

    override suspend fun pruneExpiredInboundClaims(nowMs: Long): Int = database.directPeerQueueDao()
        .pruneExpiredInboundClaims(nowMs)
}
