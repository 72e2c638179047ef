/*
 * Records a started scan session: the requested list id may be null, but the effective one may
 * not.
 */
package com.selsatia.dmr.engine.cellular

import java.time.Instant

data class CellularScanSession(
    val scanSessionId: String,
    val sessionEpoch: Long,
    val requestedScanListId: String?,
    val effectiveScanListId: String,
    val authenticatedSessionEvidenceId: String,
    val startedAt: Instant
)
