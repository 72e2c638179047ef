/*
 * Holds one relay's availability, round-trip time, jitter, packet loss and measurement time, plus
 * its region and evidence id.
 */
package com.selsatia.dmr.engine.cellular

import java.time.Instant

data class CellularRelayMeasurement(
    val relayId: String,
    val regionId: String,
    val authenticatedDirectoryEvidenceId: String,
    val available: Boolean,
    val rttMs: Long,
    val jitterMs: Long,
    val packetLossPercent: Double,
    val measuredAt: Instant,
)
