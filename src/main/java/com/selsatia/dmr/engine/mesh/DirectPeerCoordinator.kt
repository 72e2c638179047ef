/*
 * Keeps a store-backed outgoing queue of private messages for immediate peers and screens the
 * envelopes those peers send here. enqueue checks a new message and admits it, evicting queued
 * messages of equal or lower priority when the queue is full. reconcile removes messages a peer
 * reports it already holds and returns the rest as hop-1 envelopes. receive checks an envelope and
 * claims its id in the store, so a repeat is reported as Duplicate. All three public methods hold
 * one Mutex, so their prune, snapshot and store updates never interleave, and the coordinator
 * copies payloads whenever they go in or out.
 */
package com.selsatia.dmr.engine.mesh

import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinator for bounded direct peer-to-peer private delivery.
 *
 * This coordinator only models transmission to an immediate reachable peer.
 * Callers supply the current time.
 */
class DirectPeerCoordinator(
    private val localPeerId: String,
    private val store: DirectPeerQueueStore,
    private val policy: DirectPeerQueuePolicy = DirectPeerQueuePolicy(),
    private val messageIdFactory: () -> String = { UUID.randomUUID().toString() }
) {

    init {
        requireValidPeerId(localPeerId)
    }

    // Serializes every store access made by this coordinator; kotlinx Mutex is not reentrant, so a
    // locked method must not call another public method here.
    private val mutex = Mutex()

    // Reports bad input as a Rejected value carrying a reason code instead of throwing, unlike
    // reconcile.
    suspend fun enqueue(
        destinationPeerId: String,
        kind: DirectPeerMessageKind,
        priority: DirectPeerPriority,
        payload: ByteArray,
        nowMs: Long,
        lifetimeMs: Long
    ): DirectPeerEnqueueResult = mutex.withLock {
        if (
            !isValidPeerId(destinationPeerId) ||
            destinationPeerId == localPeerId
        ) {
            return@withLock DirectPeerEnqueueResult.Rejected(
                "DIRECT_PEER_DESTINATION_INVALID"
            )
        }

        // The last test stops nowMs + lifetimeMs from overflowing below; lifetimeMs is at least 1
        // here, so the subtraction itself is safe. With lifetimeMs = 1000, nowMs = Long.MAX_VALUE
        // - 999 is rejected.
        if (
            nowMs < 0L ||
            lifetimeMs !in 1L..policy.maximumLifetimeMs ||
            nowMs > Long.MAX_VALUE - lifetimeMs
        ) {
            return@withLock DirectPeerEnqueueResult.Rejected(
                "DIRECT_PEER_LIFETIME_INVALID"
            )
        }

        if (
            payload.isEmpty() ||
            payload.size > policy.maximumPayloadBytes
        ) {
            return@withLock DirectPeerEnqueueResult.Rejected(
                "DIRECT_PEER_PAYLOAD_INVALID"
            )
        }

        // The id is generated only after the inputs pass, and it is checked only against the
        // outgoing queue, not against inbound claims.
        val messageId = messageIdFactory()
        if (!isValidMessageId(messageId)) {
            return@withLock DirectPeerEnqueueResult.Rejected(
                "DIRECT_PEER_MESSAGE_ID_INVALID"
            )
        }

        // Pruning first stops expired messages from taking up capacity or being chosen for
        // eviction.
        store.pruneExpiredOutgoing(nowMs)
        store.pruneExpiredInboundClaims(nowMs)

        val current = store.snapshotOutgoing()
        if (current.any { it.messageId == messageId }) {
            return@withLock DirectPeerEnqueueResult.Rejected(
                "DIRECT_PEER_MESSAGE_ID_COLLISION"
            )
        }

        // This is the number of slots that must be freed so the new message fits. With a maximum
        // of 100, 100 queued gives 1, and 98 queued gives -1, which is raised to 0.
        val overflow = (
            current.size -
                policy.maximumOutgoingMessages + 1
            ).coerceAtLeast(0)

        // Evict only equal or lower priority messages, lowest priority and
        // oldest first; higher priority messages are never evicted.
        val evictable = current
            .filter { it.priority.rank <= priority.rank }
            .sortedWith(
                compareBy<DirectPeerMessage>(
                    { it.priority.rank },
                    { it.createdAtMs },
                    { it.messageId }
                )
            )
            .take(overflow)

        // No message is removed before this check, so a rejected enqueue leaves the queue
        // unchanged.
        if (evictable.size < overflow) {
            return@withLock DirectPeerEnqueueResult.Rejected(
                "DIRECT_PEER_QUEUE_FULL_PRESERVING_HIGHER_PRIORITY"
            )
        }

        val evictedIds = evictable
            .mapTo(LinkedHashSet()) { it.messageId }
        if (evictedIds.isNotEmpty()) {
            store.removeOutgoing(evictedIds)
        }

        // The payload is copied so later changes to the caller's array don't alter the queued
        // message. The Queued result below gets its own copy as well.
        val message = DirectPeerMessage(
            messageId = messageId,
            sourcePeerId = localPeerId,
            destinationPeerId = destinationPeerId,
            kind = kind,
            priority = priority,
            createdAtMs = nowMs,
            expiresAtMs = nowMs + lifetimeMs,
            payload = payload.copyOf()
        )

        store.upsertOutgoing(message)

        DirectPeerEnqueueResult.Queued(
            message = message.copy(
                payload = message.payload.copyOf()
            ),
            evictedMessageIds = evictedIds
        )
    }

    /**
     * Applies a peer's inventory. Messages the peer already holds are removed
     * from the queue; the remaining messages for that peer are returned as
     * hop=1 full envelopes. The recipient deduplicates by messageId, so
     * retransmission is idempotent.
     */
    suspend fun reconcile(
        peerId: String,
        peerKnownMessageIds: Set<String>,
        nowMs: Long,
        limit: Int = policy.maximumBatchSize
    ): DirectPeerReconciliation = mutex.withLock {
        // Unlike enqueue, invalid arguments here throw IllegalArgumentException through require.
        requireValidPeerId(peerId)
        require(peerId != localPeerId) {
            "DIRECT_PEER_SELF_RECONCILIATION"
        }
        require(nowMs >= 0L) { "DIRECT_PEER_TIME_INVALID" }
        require(
            peerKnownMessageIds.size <= policy.maximumReconciliationIds
        ) { "DIRECT_PEER_RECONCILIATION_TOO_LARGE" }
        peerKnownMessageIds.forEach { messageId ->
            require(isValidMessageId(messageId)) {
                "DIRECT_PEER_RECONCILIATION_ID_INVALID"
            }
        }
        require(limit in 1..policy.maximumBatchSize) {
            "DIRECT_PEER_BATCH_INVALID"
        }

        // The ids of expired messages are reported back to the caller as expiredMessageIds.
        val expired = store.pruneExpiredOutgoing(nowMs)
        store.pruneExpiredInboundClaims(nowMs)

        val current = store.snapshotOutgoing()

        // Only ids queued for this peer count as acknowledged. Ids the peer sends for other
        // destinations, or ids that are not queued, are ignored.
        val acknowledged = current
            .asSequence()
            .filter { it.destinationPeerId == peerId }
            .filter { it.messageId in peerKnownMessageIds }
            .map { it.messageId }
            .toCollection(LinkedHashSet())

        if (acknowledged.isNotEmpty()) {
            store.removeOutgoing(acknowledged)
        }

        // Works from the snapshot taken before removal, which is why acknowledged ids are filtered
        // out again. Order is highest rank first, then oldest, then messageId, so ranks 3, 1, 3
        // with limit 2 send both rank-3 messages, oldest first. Sent messages stay queued until a
        // later reconcile acknowledges them or they expire.
        val missing = current
            .asSequence()
            .filter { it.destinationPeerId == peerId }
            .filterNot { it.messageId in acknowledged }
            .filter { it.expiresAtMs > nowMs }
            .sortedWith(
                compareByDescending<DirectPeerMessage> { it.priority.rank }
                    .thenBy { it.createdAtMs }
                    .thenBy { it.messageId }
            )
            .take(limit)
            .map { message ->
                DirectPeerEnvelope(
                    message = message.copy(
                        payload = message.payload.copyOf()
                    ),
                    transmittingPeerId = localPeerId,
                    hopCount = 1
                )
            }
            .toList()

        DirectPeerReconciliation(
            remotePeerId = peerId,
            acknowledgedMessageIds = acknowledged,
            messagesToSend = missing,
            expiredMessageIds = expired
        )
    }

    // Returns Rejected with the first failing reason code, Duplicate if the id is already claimed,
    // otherwise Accepted with a copy of the message.
    suspend fun receive(
        envelope: DirectPeerEnvelope,
        nowMs: Long
    ): DirectPeerReceiveResult = mutex.withLock {
        val message = envelope.message

        // Validation runs before claiming, so a rejected envelope never takes up its messageId.
        validateInbound(envelope, nowMs)?.let {
            return@withLock DirectPeerReceiveResult.Rejected(it)
        }

        // Claims carry the message's expiresAtMs. A replay after that time fails the expiry check
        // in validateInbound before it reaches the claim.
        store.pruneExpiredInboundClaims(nowMs)

        // Duplicate suppression by messageId, so replays and retransmissions
        // by the origin peer remain idempotent.
        val claimed = store.claimInbound(
            messageId = message.messageId,
            expiresAtMs = message.expiresAtMs
        )
        if (!claimed) {
            return@withLock DirectPeerReceiveResult.Duplicate(
                messageId = message.messageId
            )
        }

        DirectPeerReceiveResult.Accepted(
            message = message.copy(
                payload = message.payload.copyOf()
            )
        )
    }

    // Checks run in a fixed order and the first failure decides the code returned; a null result
    // means the envelope is acceptable.
    private fun validateInbound(
        envelope: DirectPeerEnvelope,
        nowMs: Long
    ): String? {
        val message = envelope.message

        if (nowMs < 0L) {
            return "DIRECT_PEER_TIME_INVALID"
        }

        // Direct-only invariant.
        if (envelope.hopCount != 1) {
            return "DIRECT_PEER_MULTI_HOP_REJECTED"
        }

        // The transmitting peer must be the origin itself; this rejects
        // routing through an intermediate peer.
        if (envelope.transmittingPeerId != message.sourcePeerId) {
            return "DIRECT_PEER_FORWARDING_REJECTED"
        }

        if (!isValidPeerId(message.sourcePeerId)) {
            return "DIRECT_PEER_SOURCE_INVALID"
        }

        if (message.sourcePeerId == localPeerId) {
            return "DIRECT_PEER_SOURCE_INVALID"
        }

        if (message.destinationPeerId != localPeerId) {
            return "DIRECT_PEER_WRONG_DESTINATION"
        }

        if (!isValidMessageId(message.messageId)) {
            return "DIRECT_PEER_MESSAGE_ID_INVALID"
        }

        if (
            message.createdAtMs < 0L ||
            message.createdAtMs > nowMs
        ) {
            // Future creation times are rejected.
            return "DIRECT_PEER_CREATED_AT_INVALID"
        }

        // A message whose expiry is not after its creation time is also reported as expired.
        if (
            message.expiresAtMs <= nowMs ||
            message.expiresAtMs <= message.createdAtMs
        ) {
            return "DIRECT_PEER_MESSAGE_EXPIRED"
        }

        // Both times are non-negative after the checks above, so this subtraction cannot overflow.
        // It applies the same maximum lifetime that enqueue enforces.
        val lifetime = message.expiresAtMs - message.createdAtMs
        if (lifetime > policy.maximumLifetimeMs) {
            return "DIRECT_PEER_LIFETIME_INVALID"
        }

        if (
            message.payload.isEmpty() ||
            message.payload.size > policy.maximumPayloadBytes
        ) {
            return "DIRECT_PEER_PAYLOAD_INVALID"
        }

        return null
    }
}
