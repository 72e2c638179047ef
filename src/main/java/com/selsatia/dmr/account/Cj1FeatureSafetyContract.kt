/*
 * Rejects, at construction, any contract that allows handoff while keyed, a nearby topology other
 * than direct-only with one hop, or collection of diagnostics content.
 */
package com.selsatia.dmr.account

data class Cj1FeatureSafetyContract(
    val handoffWhileKeyed: Boolean,
    val nearbyTopology: String,
    val nearbyMaxHopCount: Int,
    val diagnosticsContentCollected: Boolean,
) {
    init {
        require(!handoffWhileKeyed)
        require(nearbyTopology == DIRECT_ONLY_TOPOLOGY && nearbyMaxHopCount == DIRECT_ONLY_HOP_COUNT)
        require(!diagnosticsContentCollected)
    }
}
