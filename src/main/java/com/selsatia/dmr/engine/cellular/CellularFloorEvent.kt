package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.time.Instant

/**
 * Floor-timing events of a cellular session, each tagged with the session epoch it belongs to.
 */
sealed interface CellularFloorEvent {

    /** The floor lease of a call was revoked. */
    data class LeaseRevoked(
        val sessionEpoch: Long,
        val callId: String,
        val leaseId: String,
        val authenticatedEventEvidenceId: String,
        val diagnosticCode: String,
    ) : CellularFloorEvent

    /** Reception of a call started. */
    data class ReceiveStarted(
        val sessionEpoch: Long,
        val callId: String,
        val authenticatedEventEvidenceId: String,
        val leaseExpiresAt: Instant,
        val channelId: String,
        val sourceRadioId: Int,
        val callType: CommunicationCallType,
        val destinationTalkgroupId: Int? = null,
        val destinationRadioId: Int? = null,
    ) : CellularFloorEvent

    /** Hang time of a call ended. */
    data class HangTimeEnded(
        val sessionEpoch: Long,
        val callId: String,
        val authenticatedEventEvidenceId: String,
    ) : CellularFloorEvent

    /** Hang time of a call started. */
    data class HangTimeStarted(
        val sessionEpoch: Long,
        val callId: String,
        val authenticatedEventEvidenceId: String,
        val channelId: String,
    ) : CellularFloorEvent

    /** Reception of a call ended. */
    data class ReceiveEnded(
        val sessionEpoch: Long,
        val callId: String,
        val authenticatedEventEvidenceId: String,
        val durationMs: Long? = null,
    ) : CellularFloorEvent

    /** Path measurement of the current relay. */
    data class RelayMetrics(
        val sessionEpoch: Long,
        val rttMs: Long,
        val jitterMs: Long,
        val packetLossPercent: Double,
        val qualityPercent: Int,
        val degraded: Boolean,
    ) : CellularFloorEvent

    /** A new media relay is in use. */
    data class RelayChanged(
        val sessionEpoch: Long,
        val relayId: String,
        val regionId: String,
    ) : CellularFloorEvent

    /**
     * A fault of the session as a whole. It carries no callId, unlike the call events, so the
     * session epoch is the only field that ties it to a session. The diagnostic code is a plain
     * string, of the same type LeaseRevoked carries.
     */
    data class SessionFault(
        val sessionEpoch: Long,
        val diagnosticCode: String,
    ) : CellularFloorEvent
}
