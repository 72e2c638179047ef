/*
 * Lease carried by a Granted decision, identified by the leaseId that releaseFloor and endTransmit
 * accept.
 */
package com.selsatia.dmr.engine.cellular

import java.time.Instant

data class CellularFloorLease(
    val leaseId: String,
    val callId: String,
    val sessionEpoch: Long,
    val authenticatedGrantEvidenceId: String,
    val expiresAt: Instant
)
