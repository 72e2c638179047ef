/*
 * Thresholds for field relay eligibility; init rejects out-of-range values at construction with
 * IllegalArgumentException.
 */
package com.selsatia.dmr.engine.mesh

data class FieldRelayPolicy(
    val minimumHighRelayPriority: Int = 80,
    val minimumAdditionalNeighborCapacity: Int = 4,
) {
    init {
        require(minimumHighRelayPriority in 1..100)
        require(minimumAdditionalNeighborCapacity in 1..1_000)
    }
}
