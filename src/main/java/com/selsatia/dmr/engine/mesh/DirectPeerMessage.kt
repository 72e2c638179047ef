/*
 * Peer message: its ID, source and destination peers, kind, priority, creation and expiry
 * milliseconds, payload bytes.
 */
package com.selsatia.dmr.engine.mesh

data class DirectPeerMessage(
    val messageId: String,
    val sourcePeerId: String,
    val destinationPeerId: String,
    val kind: DirectPeerMessageKind,
    val priority: DirectPeerPriority,
    val createdAtMs: Long,
    val expiresAtMs: Long,
    val payload: ByteArray,
)
