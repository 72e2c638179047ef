/*
 * Keeps outgoing direct-peer messages keyed by messageId, and inbound message claims with their
 * expiry times, in memory only. One lock guards both maps. Payload arrays are copied on write and
 * on read, so callers never share the stored arrays. Insertion-ordered maps make snapshots list
 * messages in first-insert order.
 */
package com.selsatia.dmr.engine.mesh

class InMemoryDirectPeerQueueStore : DirectPeerQueueStore {
    private val lock = Any()
    private val outgoing = linkedMapOf<String, DirectPeerMessage>()
    private val inboundClaims = linkedMapOf<String, Long>()

    override suspend fun upsertOutgoing(message: DirectPeerMessage) = synchronized(lock) {
        // An upsert with an existing id replaces the message but keeps its original position.
        outgoing[message.messageId] = message.copy(payload = message.payload.copyOf())
    }

    override suspend fun snapshotOutgoing(): List<DirectPeerMessage> = synchronized(lock) {
        outgoing.values.map { it.copy(payload = it.payload.copyOf()) }
    }

    override suspend fun removeOutgoing(messageIds: Set<String>): Int = synchronized(lock) {
        // Only ids that were actually present are counted; unknown ids are ignored.
        messageIds.count { outgoing.remove(it) != null }
    }

    override suspend fun pruneExpiredOutgoing(
        nowMs: Long,
    ): Int = synchronized(lock) {
        // Expiry is inclusive: expiresAtMs equal to nowMs counts as expired. Ids are collected
        // before removal so the map is not changed while being iterated.
        val expired = outgoing.values
            .filter { it.expiresAtMs <= nowMs }
            .map { it.messageId }
        expired.forEach(outgoing::remove)
        expired.size
    }

    override suspend fun claimInbound(
        messageId: String,
        expiresAtMs: Long,
    ): Boolean = synchronized(lock) {
        // A repeated claim returns false and leaves the first expiry in place until it is pruned.
        if (inboundClaims.containsKey(messageId)) return@synchronized false
        inboundClaims[messageId] = expiresAtMs
        true
    }

    override suspend fun pruneExpiredInboundClaims(
        nowMs: Long,
    ): Int = synchronized(lock) {
        val expired = inboundClaims.filterValues { it <= nowMs }.keys.toList()
        expired.forEach(inboundClaims::remove)
        expired.size
    }
}
