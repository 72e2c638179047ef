package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationAuthState
import com.selsatia.dmr.engine.api.CommunicationBackend
import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectivityState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPriority
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.EmergencyEvent
import com.selsatia.dmr.engine.api.EngineId
import com.selsatia.dmr.engine.api.PttInputSource
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine(
    private val backend: CellularBackendConfiguration?,
    private val clock: Clock,
) : CommunicationEngine, AutoCloseable {
    /**
     * Guards the mutable PTT fields below; the Locked helpers assume it is already held.
     */
    private val pttMutex = Mutex()
    /**
     * Both generations are compared in isCurrent to recognise results that belong to an earlier
     * session or request.
     */
    private var sessionGeneration = 0L
    private var requestGeneration = 0L
    private var acceptingPtt = false
    private var safetyFaultLatched = false
    private var identity: VerifiedCellularIdentity? = null
    private var floorSession: CellularFloorSession? = null
    private var selectedRoute: CellularChannelRoute? = null
    private var pendingSource: PttInputSource? = null
    private var pendingLease: CellularFloorLease? = null
    private var transmitPermit: RevocableCellularTransmitPermit? = null
    private var floorLeaseExpiryJob: Job? = null
    private var activeScanSession: CellularScanSession? = null
    private val releaseRequiredSources = linkedSetOf<PttInputSource>()
    private val stateFlow =
        MutableStateFlow(
            CommunicationState(
                engine = EngineId.CELLULAR_PTT,
                backend = CommunicationBackend.CELLULAR_MISSION_PTT,
                connectivity = CommunicationConnectivityState.OFFLINE,
                auth = CommunicationAuthState.NOT_LOGGED_IN,
                operation = CommunicationOperationState.IDLE,
                lastErrorCode = STOPPED_ERROR,
                degradedReason = CellularDegradedReason.BACKEND_UNAVAILABLE.name,
                supportedCallTypes = setOf(CommunicationCallType.GROUP, CommunicationCallType.PRIVATE),
                capabilities =
                    CommunicationCapabilities(
                        supportsGroupCall = true,
                        supportsPrivateCall = true,
                        supportsAllCall = false,
                        supportsEmergency = true,
                        supportsScan = true,
                        supportsTransmitPowerControl = false,
                    ),
                priority = CommunicationPriority.NORMAL,
            ),
        )
    private val scanFlow = MutableStateFlow(CellularScanStatus())
    private val emergencyFlow = MutableStateFlow(CellularEmergencyStatus())

    private suspend fun clearFailedPending(
        request: PendingRequest,
        code: String,
    ) {
        pttMutex.withLock {
            // A stale request returns without touching state, so a failure that arrives late never
            // clears a newer press's lease or permit.
            if (!isCurrent(request)) {
                return
            }
            pendingSource = null
            // The permit is revoked before the lease and expiry job are dropped, so no path keeps
            // a permit after its lease is gone.
            revokeTransmitPermitLocked()
            pendingLease = null
            floorLeaseExpiryJob?.cancel()
            floorLeaseExpiryJob = null
            releaseRequiredSources += request.source
            stateFlow.update {
                it.copy(
                    operation = CommunicationOperationState.IDLE,
                    transmitting = false,
                    txArbitrationState = null,
                    activeInputSource = null,
                    floorHolderRadioId = null,
                    lastErrorCode = code,
                )
            }
        }
    }

    /**
     * A pending request counts only while nothing has moved on since it was issued: same request
     * and session generations, same floor session epoch, same pending source, PTT still accepted
     * and no safety fault latched. Callers must hold pttMutex.
     */
    private fun isCurrent(request: PendingRequest): Boolean {
        return requestGeneration == request.generation &&
            sessionGeneration == request.sessionGeneration &&
            acceptingPtt &&
            !safetyFaultLatched &&
            floorSession?.sessionEpoch == request.floorSession.sessionEpoch &&
            pendingSource == request.source
    }

    /**
     * Callers must hold pttMutex.
     */
    private fun revokeTransmitPermitLocked() {
        transmitPermit?.revoke()
        transmitPermit = null
    }

    /**
     * Returns null when the identity is usable, otherwise the first failing code. Structural
     * checks come first, so a malformed identity reports INVALID even when it is also revoked or
     * expired.
     */
    private fun validateIdentity(value: VerifiedCellularIdentity): String? {
        val now = Instant.now(clock)
        if (value.radioId <= 0 ||
            value.signedAlias.isBlank() ||
            value.certificateId.isBlank() ||
            value.verificationEvidenceId.isBlank() ||
            !value.publicKeyFingerprintSha256.isSha256()
        ) {
            return "CELLULAR_IDENTITY_INVALID"
        }
        if (value.allowedTalkgroupIds.any { it <= 0 }) {
            return "CELLULAR_IDENTITY_INVALID"
        }
        if (value.revoked) {
            return "CELLULAR_IDENTITY_REVOKED"
        }
        // An expiry equal to now already counts as expired.
        if (!value.expiresAt.isAfter(now)) {
            return "CELLULAR_IDENTITY_EXPIRED"
        }
        // Verification times get no clock-skew allowance, unlike the 30 second tolerance used for
        // scan and emergency times.
        if (value.signatureVerifiedAt.isAfter(now) || value.revocationCheckedAt.isAfter(now)) {
            return "CELLULAR_IDENTITY_VERIFICATION_TIME_INVALID"
        }
        // With no backend configured the evidence is always treated as stale. Example: a maximum
        // age of 10 minutes and a check made 11 minutes ago fails here.
        if (backend == null || Duration.between(value.revocationCheckedAt, now) > backend.maximumRevocationCheckAge) {
            return "CELLULAR_IDENTITY_REVOCATION_EVIDENCE_STALE"
        }
        // An identity with no talkgroups is accepted only when it may place private calls.
        if (value.allowedTalkgroupIds.isEmpty() && !value.privateCallsAllowed) {
            return "CELLULAR_IDENTITY_NO_AUTHORIZED_DESTINATIONS"
        }
        return null
    }

    /**
     * A group route needs a positive talkgroup and no radio id; a private route needs the reverse.
     * A null id is read as 0 and so fails.
     */
    private fun validateRoute(route: CellularChannelRoute): String? {
        if (route.channelId.isBlank()) {
            return "CELLULAR_CHANNEL_ID_INVALID"
        }
        if (route.callType == CommunicationCallType.GROUP &&
            ((route.destinationTalkgroupId ?: 0) <= 0 || route.destinationRadioId != null)
        ) {
            return "CELLULAR_GROUP_ROUTE_INVALID"
        }
        if (route.callType == CommunicationCallType.PRIVATE &&
            ((route.destinationRadioId ?: 0) <= 0 || route.destinationTalkgroupId != null)
        ) {
            return "CELLULAR_PRIVATE_ROUTE_INVALID"
        }
        // Rejected to match supportsAllCall = false in the advertised capabilities.
        if (route.callType == CommunicationCallType.ALL_CALL) {
            return "CELLULAR_ALL_CALL_UNAVAILABLE"
        }
        return null
    }

    private suspend fun scanStartFailure(
        code: String,
        scanAdapter: CellularScanControlAdapter?,
    ): Result<Unit> {
        // The adapter is closed before the lock is taken, so the adapter call never runs under
        // pttMutex.
        scanAdapter?.forceClose()
        pttMutex.withLock {
            activeScanSession = null
            // Only a SCANNING operation is reset, so a failed scan start leaves any other
            // operation in place.
            if (stateFlow.value.operation == CommunicationOperationState.SCANNING) {
                stateFlow.update {
                    it.copy(
                        operation = CommunicationOperationState.IDLE,
                        transmitting = false,
                        txArbitrationState = null,
                        activeInputSource = null,
                        floorHolderRadioId = null,
                        lastErrorCode = code,
                    )
                }
            }
        }
        // The scan status reports FAULT even when the operation was not reset.
        scanFlow.value = CellularScanStatus(phase = CellularScanPhase.FAULT, faultReason = code)
        return failure(code)
    }

    /**
     * A session started up to 30 seconds in the future is allowed for clock skew. With no
     * requested list any effective list is accepted, but the echoed request must still be null.
     */
    private fun isValidScanSession(
        session: CellularScanSession,
        requestedScanListId: String?,
        expectedEpoch: Long,
    ): Boolean {
        val now = Instant.now(clock)
        return session.scanSessionId.isSafeIdentifier() &&
            session.sessionEpoch == expectedEpoch &&
            session.effectiveScanListId.isSafeIdentifier() &&
            session.authenticatedSessionEvidenceId.isNotBlank() &&
            session.authenticatedSessionEvidenceId.length <= 256 &&
            session.requestedScanListId == requestedScanListId &&
            (requestedScanListId == null || session.effectiveScanListId == requestedScanListId) &&
            !session.startedAt.isAfter(now.plusSeconds(30)) &&
            Duration.between(session.startedAt, now) <= MAXIMUM_SCAN_SESSION_START_AGE
    }

    private fun validateEmergencyEvent(event: EmergencyEvent): String? {
        val now = Instant.now(clock)
        val age = Duration.between(event.timestamp, now)
        // Ids must be 8 to 128 characters. A null talkgroup is allowed.
        if (event.id.length !in 8..128 || !event.id.isSafeIdentifier()) {
            return "CELLULAR_EMERGENCY_ID_INVALID"
        }
        event.talkgroupId?.let { talkgroupId ->
            if (talkgroupId <= 0) {
                return "CELLULAR_EMERGENCY_TALKGROUP_INVALID"
            }
        }
        return when {
            // Up to 30 seconds of future skew is tolerated: an event 20 seconds ahead passes, one
            // 31 seconds ahead does not.
            event.timestamp.isAfter(now.plusSeconds(30)) -> {
                "CELLULAR_EMERGENCY_TIMESTAMP_INVALID"
            }

            age > MAXIMUM_EMERGENCY_EVENT_AGE -> {
                "CELLULAR_EMERGENCY_TIMESTAMP_INVALID"
            }

            else -> {
                null
            }
        }
    }

    /**
     * acceptedAt must fall between 30 seconds before the event time and 30 seconds after now, and
     * the receipt must confirm that priority was applied.
     */
    private fun isValidEmergencyReceipt(
        receipt: CellularEmergencyReceipt,
        event: EmergencyEvent,
        expectedEpoch: Long,
    ): Boolean {
        val now = Instant.now(clock)
        return receipt.receiptId.isSafeIdentifier() &&
            receipt.eventId == event.id &&
            receipt.sessionEpoch == expectedEpoch &&
            receipt.authenticatedAcknowledgementEvidenceId.isNotBlank() &&
            receipt.authenticatedAcknowledgementEvidenceId.length <= 256 &&
            receipt.priorityApplied &&
            !receipt.acceptedAt.isBefore(event.timestamp.minusSeconds(30)) &&
            !receipt.acceptedAt.isAfter(now.plusSeconds(30))
    }

    private fun emergencyFailure(
        eventId: String,
        code: String,
    ): Result<Unit> {
        emergencyFlow.value =
            CellularEmergencyStatus(
                CellularEmergencyPhase.FAULT,
                code,
                eventId.takeIf { it.isNotBlank() },
            )
        return failure(code)
    }

    /**
     * Expects a route that already passed validateRoute; a group route with a null talkgroup fails
     * the membership test.
     */
    private fun authorizeRoute(
        route: CellularChannelRoute,
        verifiedIdentity: VerifiedCellularIdentity?,
    ): String? {
        val identity = verifiedIdentity ?: return "CELLULAR_IDENTITY_UNAVAILABLE"
        if (route.callType == CommunicationCallType.GROUP &&
            route.destinationTalkgroupId !in identity.allowedTalkgroupIds
        ) {
            return "CELLULAR_TALKGROUP_NOT_AUTHORIZED"
        }
        if (route.callType == CommunicationCallType.PRIVATE && !identity.privateCallsAllowed) {
            return "CELLULAR_PRIVATE_CALL_NOT_AUTHORIZED"
        }
        return null
    }

    /**
     * A private call must come from the routed peer and be addressed to this identity's radio id.
     * A lease ending exactly now is rejected.
     */
    private fun validateReceive(event: CellularFloorEvent.ReceiveStarted): String? {
        val verifiedIdentity = identity ?: return "CELLULAR_RX_IDENTITY_UNAVAILABLE"
        val session = floorSession ?: return "CELLULAR_RX_SESSION_UNAVAILABLE"
        val route = selectedRoute ?: return "CELLULAR_RX_CHANNEL_NOT_SELECTED"
        val now = Instant.now(clock)
        if (event.sessionEpoch != session.sessionEpoch ||
            event.callId.isBlank() ||
            event.authenticatedEventEvidenceId.isBlank() ||
            !event.leaseExpiresAt.isAfter(now)
        ) {
            return "CELLULAR_RX_AUTHENTICATION_INVALID"
        }
        if (event.sourceRadioId <= 0 || event.channelId.isBlank()) {
            return "CELLULAR_RX_IDENTITY_INVALID"
        }
        if (event.channelId != route.channelId || event.callType != route.callType) {
            return "CELLULAR_RX_ROUTE_MISMATCH"
        }
        if (
            event.callType == CommunicationCallType.GROUP &&
            event.destinationTalkgroupId != route.destinationTalkgroupId
        ) {
            return "CELLULAR_RX_ROUTE_MISMATCH"
        }
        if (
            event.callType == CommunicationCallType.GROUP &&
            event.destinationTalkgroupId !in verifiedIdentity.allowedTalkgroupIds
        ) {
            return "CELLULAR_RX_TALKGROUP_NOT_AUTHORIZED"
        }
        if (
            event.callType == CommunicationCallType.PRIVATE &&
            event.sourceRadioId != route.destinationRadioId
        ) {
            return "CELLULAR_RX_ROUTE_MISMATCH"
        }
        if (
            event.callType == CommunicationCallType.PRIVATE &&
            event.destinationRadioId != verifiedIdentity.radioId
        ) {
            return "CELLULAR_RX_PRIVATE_DESTINATION_MISMATCH"
        }
        if (event.callType == CommunicationCallType.ALL_CALL) {
            return "CELLULAR_RX_CALL_TYPE_UNAVAILABLE"
        }
        return null
    }

    /**
     * With no backend configured every measurement is invalid. Loss is accepted from 0 to 100
     * inclusive.
     */
    private fun isValidRelayMeasurement(value: CellularRelayMeasurement): Boolean {
        if (value.relayId.isBlank() ||
            value.regionId.isBlank() ||
            value.authenticatedDirectoryEvidenceId.isBlank() ||
            value.rttMs < 0 ||
            value.jitterMs < 0 ||
            value.packetLossPercent !in 0.0..100.0 ||
            value.measuredAt.isAfter(Instant.now(clock))
        ) {
            return false
        }
        val maximumAge = backend?.maximumRelayMeasurementAge ?: return false
        return Duration.between(value.measuredAt, Instant.now(clock)) <= maximumAge
    }

    private fun isStaleRelayMeasurement(value: CellularRelayMeasurement): Boolean {
        val maximumAge = backend?.maximumRelayMeasurementAge ?: return true
        val now = Instant.now(clock)
        // A future-dated measurement is not reported as stale here, although
        // isValidRelayMeasurement rejects it. With no backend configured every measurement is
        // stale.
        return !value.measuredAt.isAfter(now) && Duration.between(value.measuredAt, now) > maximumAge
    }

    private fun selectBestRelay(values: List<CellularRelayMeasurement>): CellularRelayMeasurement? =
        CellularRelaySelectionPolicyV1.bestQualified(values)

    /**
     * The epoch must be positive.
     */
    private fun isValidFloorSession(session: CellularFloorSession): Boolean =
        session.sessionId.isNotBlank() &&
            session.sessionEpoch > 0 &&
            session.authenticatedSessionEvidenceId.isNotBlank() &&
            !session.establishedAt.isAfter(Instant.now(clock))
}
