package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineMeshEngine(
    private val configuration: OfflineMeshConfiguration?,
    private val now: () -> Instant,
) : CommunicationEngine {
    private val mutex = Mutex()
    private val _state = MutableStateFlow(CommunicationState())
    private val _meshStatus = MutableStateFlow(MeshRuntimeStatus())
    private var session: AndroidMeshLinkSession? = null
    private var pendingPtt: PttAttempt? = null
    private var activeTx: ActiveTransmission? = null
    private val releaseRequiredSources = LinkedHashSet<PttInputSource>()

    /**
     * The mutex is held only around state checks, never across requestFloor,
     * authenticateFloorGrant or startLiveVoice, so the attempt is re-validated after each of those
     * calls.
     */
    override suspend fun requestPtt(source: PttInputSource): Result<PttGrant> {
        // Cleanup from an immediate result runs after the lock is released, like every other
        // performCleanup call here.
        val preparation = mutex.withLock { preparePttLocked(source) }
        if (preparation is PttPreparation.Immediate) {
            val immediateCleanup = preparation.cleanup ?: return preparation.result
            performCleanup(immediateCleanup)
            return preparation.result
        }
        val attempt = (preparation as PttPreparation.Start).attempt
        val decision = attempt.session.requestFloor(attempt.floorRequest, attempt.permit)
            .getOrElse { return finishPendingFailure(attempt, "MESH_FLOOR_REQUEST_FAILED") }
        if (decision is MeshFloorDecision.Denied) {
            return finishFloorDenial(attempt, decision.reason)
        }
        val outgoing = (decision as MeshFloorDecision.Granted).grant
        // Record the grant before rechecking, so a cleanup claimed here or by a concurrent cancel
        // also covers the floor already granted.
        var cleanup: FloorCleanup? = mutex.withLock {
            attempt.grant = outgoing
            if (!attemptValidLocked(attempt)) claimCleanupLocked(attempt) else null
        }
        cleanup?.let {
            performCleanup(it)
            return cancelledGrant()
        }
        // Without a configured security boundary the grant stays unauthenticated and is rejected below.
        val authenticatedGrant = configuration?.security?.authenticateFloorGrant(outgoing)?.getOrNull()
        val permit = attempt.permit
        var rejectionCode = "MESH_PTT_REQUEST_CANCELLED"
        // Three outcomes: cancelled concurrently, accepted, or rejected because the grant failed
        // authentication or did not match the attempt.
        val accepted = mutex.withLock {
            if (!attemptValidLocked(attempt)) {
                cleanup = claimCleanupLocked(attempt)
                false
            } else if (authenticatedGrant != null && validOutgoingGrant(authenticatedGrant.grant, attempt)) {
                true
            } else {
                rejectionCode = "MESH_FLOOR_GRANT_REJECTED"
                attempt.cancelled = true
                if (pendingPtt === attempt) pendingPtt = null
                releaseRequiredSources.add(attempt.source)
                restoreIdleAfterFloorFailure("MESH_FLOOR_GRANT_REJECTED")
                cleanup = claimCleanupLocked(attempt)
                false
            }
        }
        if (!accepted) {
            cleanup?.let { performCleanup(it) }
            if (rejectionCode == "MESH_PTT_REQUEST_CANCELLED") {
                return cancelledGrant()
            }
            return deniedGrant(PttDenyReason.SAFETY_BLOCKED, "MESH_FLOOR_GRANT_REJECTED")
        }
        val liveGrant = checkNotNull(authenticatedGrant).grant
        val started = attempt.session.startLiveVoice(liveGrant, permit)
        var startedTransmission: ActiveTransmission? = null
        var failureCode: String? = null
        cleanup = mutex.withLock {
            // The permit can be revoked while startLiveVoice runs, and a lease that has already
            // expired must never reach TRANSMITTING.
            val stillValid = attemptValidLocked(attempt) && permit.active.value
            if (started.isSuccess && stillValid && liveGrant.leaseExpiresAt.isAfter(now())) {
                pendingPtt = null
                val transmission = ActiveTransmission(attempt, liveGrant, permit, linkedSetOf(attempt.source))
                activeTx = transmission
                startedTransmission = transmission
                _state.value = _state.value.copy(
                    state = CommunicationOperationState.TRANSMITTING,
                    activeSpeakerRadioId = attempt.localRadioId,
                    activeCallType = attempt.channel.callType,
                    activeDestinationTalkgroupId = attempt.channel.destinationTalkgroupId,
                    activeDestinationRadioId = attempt.channel.destinationRadioId,
                    privacyState = CommunicationPrivacyState.ENCRYPTED_VERIFIED,
                    degraded = false,
                    failureCode = null,
                )
                _meshStatus.value = _meshStatus.value.copy(
                    activeFloorState = MeshFloorState.HELD_LOCAL,
                    lastFailureCode = null,
                )
                emitEvent(CommunicationEventType.FLOOR_GRANTED, attempt.channel)
                emitEvent(CommunicationEventType.TRANSMIT_STARTED, attempt.channel)
                // Schedule the watchdog only after activeTx is set, under the same lock, so it
                // sees the transmission it guards.
                scheduleLeaseWatchdogLocked(transmission)
                null
            } else {
                permit.revoke()
                attempt.cancelled = true
                if (pendingPtt === attempt) pendingPtt = null
                failureCode = when {
                    !stillValid -> "MESH_PTT_REQUEST_CANCELLED"
                    !liveGrant.leaseExpiresAt.isAfter(now()) -> "MESH_FLOOR_LEASE_EXPIRED"
                    else -> "MESH_LIVE_VOICE_START_FAILED"
                }
                // Only a still-valid attempt restores idle state; a cancelled attempt leaves the
                // state to the path that cancelled it.
                if (stillValid) {
                    releaseRequiredSources.add(attempt.source)
                    restoreIdleAfterFloorFailure(failureCode!!)
                }
                claimCleanupLocked(attempt)
            }
        }
        cleanup?.let { performCleanup(it) }
        if (startedTransmission != null) {
            return Result.success(PttGrant.Granted)
        }
        // A cancellation reports a cancelled grant, while lease expiry and start failure report
        // their failure code.
        if (failureCode != "MESH_LIVE_VOICE_START_FAILED" && failureCode != "MESH_FLOOR_LEASE_EXPIRED") {
            return cancelledGrant()
        }
        return failure(failureCode!!)
    }
}
