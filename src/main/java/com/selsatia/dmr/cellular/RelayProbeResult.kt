/*
 * Holds one relay probe's availability, round-trip time, jitter and packet-loss percentage.
 */
package com.selsatia.dmr.cellular

internal data class RelayProbeResult(
    val measuredAtMs: Long,
    val available: Boolean,
    val rttMs: Long,
    val jitterMs: Long,
    val packetLossPercent: Double
)
