/*
 * Remembers gateway envelopes until they expire so that a repeat is refused. preflight only
 * checks, and accept checks and then records. Both share one decision path under the object's
 * lock, and every call first drops expired entries.
 */
package com.selsatia.dmr.engine.mesh

class MeshGatewayReplayCache(
    private val maximumEntries: Int = 8_192
) {
    private val entries = LinkedHashMap<String, Long>()

    init {
        require(maximumEntries in 1..1_000_000)
    }

    @Synchronized
    fun preflight(
        envelope: MeshGatewayEnvelope,
        nowMs: Long
    ): MeshReplayDecision = decide(envelope, nowMs, record = false)

    @Synchronized
    fun accept(
        envelope: MeshGatewayEnvelope,
        nowMs: Long
    ): MeshReplayDecision = decide(envelope, nowMs, record = true)

    private fun decide(
        envelope: MeshGatewayEnvelope,
        nowMs: Long,
        record: Boolean
    ): MeshReplayDecision {
        // Entries that expire at or before nowMs are purged first, so the lookup and the size
        // limit count only live keys.
        entries.entries.removeAll { it.value <= nowMs }
        val key = replayKey(envelope)
        if ((entries[key] ?: Long.MIN_VALUE) > nowMs) {
            return MeshReplayDecision.REPLAYED
        }
        // At capacity a new key is refused even by preflight, so preflight reports FULL exactly as
        // accept would.
        if (entries.size >= maximumEntries) {
            return MeshReplayDecision.FULL
        }
        if (record) {
            // Storing the earlier of the two expiry times means the key lives no longer than
            // either envelope layer.
            entries[key] = minOf(
                envelope.expiresAtMs,
                envelope.meshEnvelope.origin.expiresAtMs
            )
        }
        return MeshReplayDecision.ACCEPTED
    }

    private fun replayKey(envelope: MeshGatewayEnvelope): String {
        val origin = envelope.meshEnvelope.origin
        return buildString {
            // Length prefixes keep field boundaries unambiguous even when a value contains ':' or
            // '|'.
            append(envelope.ingressNetworkId.length).append(':').append(envelope.ingressNetworkId)
            append('|').append(envelope.egressNetworkId.length).append(':').append(envelope.egressNetworkId)
            append('|').append(envelope.bridgeId.length).append(':').append(envelope.bridgeId)
            append('|').append(envelope.gatewaySequence)
            append('|').append(origin.sourceNodeId.length).append(':').append(origin.sourceNodeId)
            append('|').append(origin.messageId.length).append(':').append(origin.messageId)
            append('|').append(origin.sequence)
        }
    }
}
