/*
 * Groups one source's transport measurements under a snapshot id, sequence number and production
 * time.
 */
package com.selsatia.dmr.engine.hybrid

import java.time.Instant

data class HybridQualitySnapshot(
    val sourceId: String,
    val snapshotId: String,
    val sequenceNumber: Long,
    val producedAt: Instant,
    val measurements: List<HybridTransportMeasurement>,
)
