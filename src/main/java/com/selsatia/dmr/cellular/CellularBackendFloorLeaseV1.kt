/*
 * Immutable record of a backend floor lease for one call from a source radio: nullable destination
 * talkgroup and radio IDs, priority, emergency flag, term, and issue, expiry and call-deadline
 * times.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.time.Instant

data class CellularBackendFloorLeaseV1(
    val networkId: String,
    val leaseId: String,
    val callId: String,
    val sourceRadioId: Int,
    val callType: CommunicationCallType,
    val destinationTalkgroupId: Int?,
    val destinationRadioId: Int?,
    val priority: Int,
    val emergency: Boolean,
    val term: Long,
    val issuedAt: Instant,
    val expiresAt: Instant,
    val callStartedAt: Instant,
    val callDeadlineAt: Instant,
    val hangTimeMs: Long,
    val authenticationContextId: String,
)
