/*
 * Detects replayed mesh envelopes by storing each envelope's identity key with its expiry time.
 * accept prunes expired keys first, then returns REPLAYED for a live duplicate or FULL at
 * capacity, and otherwise records the key.
 */
package com.selsatia.dmr.engine.mesh

class MeshReplayCache(
    private val maximumEntries: Int = 16_384
) {
    private val entries = mutableMapOf<String, Long>()

    init {
        require(maximumEntries in 1..1_000_000)
    }

    @Synchronized
    fun accept(
        envelope: MeshOriginEnvelope,
        nowMs: Long
    ): MeshReplayDecision {
        prune(nowMs)
        val key = replayKey(envelope)
        val existing = entries[key]
        if (existing != null && existing > nowMs) return MeshReplayDecision.REPLAYED
        // A full cache refuses new keys instead of evicting live ones.
        if (entries.size >= maximumEntries) return MeshReplayDecision.FULL
        entries[key] = envelope.expiresAtMs
        return MeshReplayDecision.ACCEPTED
    }

    @Synchronized
    fun prune(nowMs: Long) {
        entries.entries.removeAll { it.value <= nowMs }
    }

    @Synchronized
    fun size(): Int = entries.size

    private fun replayKey(origin: MeshOriginEnvelope): String = buildString {
        // Length prefixes stop a ':' or '|' inside a field from making two different envelopes
        // share a key.
        append(origin.networkId.length).append(':').append(origin.networkId)
        append('|').append(origin.sourceNodeId.length).append(':').append(origin.sourceNodeId)
        append('|').append(origin.sourceRadioId)
        append('|').append(origin.messageId.length).append(':').append(origin.messageId)
        append('|').append(origin.callId.length).append(':').append(origin.callId)
        append('|').append(origin.sequence)
    }
}
