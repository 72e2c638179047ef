/*
 * Suspending storage contract for outgoing messages and inbound message-ID claims, both pruned by
 * expiry against a caller-supplied time.
 */
package com.selsatia.dmr.engine.mesh

interface DirectPeerQueueStore {
    suspend fun snapshotOutgoing(): List<DirectPeerMessage>
    suspend fun upsertOutgoing(message: DirectPeerMessage)
    suspend fun removeOutgoing(messageIds: Set<String>): Int
    suspend fun pruneExpiredOutgoing(nowMs: Long): Int
    suspend fun claimInbound(messageId: String, expiresAtMs: Long): Boolean
    suspend fun pruneExpiredInboundClaims(nowMs: Long): Int
}
