/*
 * Holds the arbiter's timing limits in milliseconds and its quality thresholds on a 0–100 scale,
 * with defaults, and rejects out-of-range values when constructed.
 */
package com.selsatia.dmr.engine.hybrid

internal data class Cj1TransportArbiterPolicy(
    val maximumObservationAgeMs: Long = 5_000,
    val candidateDwellMs: Long = 3_000,
    val minimumSwitchIntervalMs: Long = 10_000,
    val minimumUsableQuality: Int = 30,
    val switchQualityMargin: Int = 15,
) {
    init {
        require(maximumObservationAgeMs > 0)
        require(candidateDwellMs >= 0)
        require(minimumSwitchIntervalMs >= 0)
        require(minimumUsableQuality in 0..100)
        require(switchQualityMargin in 0..100)
    }
}
