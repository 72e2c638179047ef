/*
 * Session returned by a successful floor-control connect and accepted by the audio transport's
 * connect.
 */
package com.selsatia.dmr.engine.cellular

import java.time.Instant

data class CellularFloorSession(
    val sessionId: String,
    val sessionEpoch: Long,
    val authenticatedSessionEvidenceId: String,
    val establishedAt: Instant
)
