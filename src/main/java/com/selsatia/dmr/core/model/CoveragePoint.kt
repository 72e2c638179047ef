/*
 * Holds one coverage sample: where and when a channel was measured, with optional signal readings
 * and power.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

data class CoveragePoint(
    val id: String,
    val timestamp: Instant,
    val channelId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val rssiDbm: Int?,
    val berPercent: Double?,
    val power: PowerLevel
)
