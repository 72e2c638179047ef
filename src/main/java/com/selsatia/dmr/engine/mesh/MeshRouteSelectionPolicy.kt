/*
 * Holds the limits that MeshRouteSelector applies: ceilings on hops, RTT, jitter and loss, floors
 * on signal and stability, the score margin needed to switch primary, and the number of backups.
 */
package com.selsatia.dmr.engine.mesh

data class MeshRouteSelectionPolicy(
    val maximumHops: Int = 32,
    val maximumRttMs: Long = 5_000,
    val maximumJitterMs: Long = 2_000,
    val maximumPacketLossPercent: Double = 50.0,
    val minimumSignalQualityPercent: Int = 1,
    val minimumStabilityPercent: Int = 1,
    val switchImprovementPercent: Double = 15.0,
    val maximumBackupRoutes: Int = 2,
) {
    /**
     * Construction throws IllegalArgumentException when any limit is outside its range, for
     * example maximumHops 0 or 33.
     */
    init {
        require(maximumHops in 1..32)
        require(maximumRttMs in 1..60_000)
        require(maximumJitterMs in 0..30_000)
        require(maximumPacketLossPercent in 0.0..100.0)
        require(minimumSignalQualityPercent in 0..100)
        require(minimumStabilityPercent in 0..100)
        require(switchImprovementPercent in 0.0..100.0)
        require(maximumBackupRoutes in 0..8)
    }
}
