/*
 * Record of a backend accepting an emergency event, tied to its session epoch and acknowledgement
 * evidence.
 */
package com.selsatia.dmr.engine.cellular

import java.time.Instant

data class CellularEmergencyReceipt(val receiptId: String, val eventId: String, val sessionEpoch: Long, val authenticatedAcknowledgementEvidenceId: String, val priorityApplied: Boolean, val acceptedAt: Instant)
