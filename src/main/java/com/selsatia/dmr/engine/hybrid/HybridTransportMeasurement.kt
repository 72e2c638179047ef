package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationTransport
import java.time.Instant

/**
 * Quality percentage for one transport, with the instant it was measured, the instant it expires,
 * and an evidence identifier.
 */
data class HybridTransportMeasurement(
    val transport: CommunicationTransport,
    val qualityPercent: Int,
    val measuredAt: Instant,
    val validUntil: Instant,
    val measurementEvidenceId: String,
)
