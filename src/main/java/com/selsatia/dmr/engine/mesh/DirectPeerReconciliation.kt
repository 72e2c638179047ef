package com.selsatia.dmr.engine.mesh

/**
 * Outcome of reconciling pending direct messages with [peerId]: the ids that count
 * as acknowledged, the envelopes still to send, and how many entries expired.
 */
data class DirectPeerReconciliation(
    val peerId: String,
    val acknowledgedMessageIds: Set<String>,
    val messagesToSend: List<DirectPeerEnvelope>,
    val expiredCount: Int,
)
