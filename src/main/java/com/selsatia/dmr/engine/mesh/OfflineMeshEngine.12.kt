package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineMeshEngine internal constructor(
    private val scope: CoroutineScope,
    private val now: () -> Instant,
) : CommunicationEngine {
    internal val _state = MutableStateFlow(CommunicationState(receiveAllAllowed = false))
    private val _meshStatus = MutableStateFlow(MeshRuntimeStatus())
    internal val mutex = Mutex()
    private var closed = false

    internal var lifecycleEpoch: Long = 0
    private var identity: MeshDeviceIdentity? = null
    internal var session: AndroidMeshLinkSession? = null
    internal var selectedChannel: MeshChannel? = null
    internal var activeTx: ActiveTransmission? = null
    private var pendingPtt: PttAttempt? = null
    private var inboundCall: MeshInboundCall? = null
    private var nextAttemptToken = 0L
    internal var channelSelectionInProgress = false
    private val releaseRequiredSources = LinkedHashSet<PttInputSource>()
    internal var leaseJob: Job? = null

    /**
     * Checks run in a fixed order, so a closed engine, a channel change or a latched source wins
     * over every later reason. Most denials latch the source, and only a full pass moves the
     * engine to REQUESTING_PTT and returns an attempt to start.
     */
    private fun preparePttLocked(source: PttInputSource): PttPreparation {
        if (closed) return immediateFailure("MESH_ENGINE_CLOSED")
        if (channelSelectionInProgress) {
            return denyAndLatch(source, PttDenyReason.SAFETY_BLOCKED, "MESH_CHANNEL_CHANGE_BLOCKED")
        }
        // A latched source stays denied until it is released. This path does not latch it again.
        if (source in releaseRequiredSources) {
            return immediateDenied(PttDenyReason.SAFETY_BLOCKED, "MESH_PTT_RELEASE_REQUIRED")
        }
        val active = activeTx
        if (active != null) {
            val failure = runtimeAuthorizationFailureCode()
                ?: if (!active.grant.leaseExpiresAt.isAfter(now())) "MESH_FLOOR_LEASE_EXPIRED" else null
            if (failure != null) {
                // The source is added before cancelling so the latch also covers this press.
                active.sources.add(source)
                val cleanup = cancelActiveLocked(failure, latch = true)
                refreshCapabilities()
                return PttPreparation.Immediate(
                    deniedGrant(PttDenyReason.SAFETY_BLOCKED, failure),
                    cleanup,
                )
            }
            // A further source joins the running transmission and shares its grant, with no new
            // floor request.
            active.sources.add(source)
            return PttPreparation.Immediate(Result.success(PttGrant.Granted))
        }
        if (pendingPtt != null) {
            // While a request is in flight, a second press is denied and latched rather than
            // queued.
            releaseRequiredSources += source
            return immediateDenied(PttDenyReason.FLOOR_BUSY, "MESH_PTT_REQUEST_PENDING")
        }
        val selectedSession = session ?: return denyAndLatch(
            source,
            PttDenyReason.NOT_CONNECTED,
            "MESH_NOT_CONNECTED",
        )
        val channel = selectedChannel ?: return denyAndLatch(source, PttDenyReason.NO_CHANNEL, "MESH_NO_CHANNEL")
        if (inboundCall != null || _state.value.operation == CommunicationOperationState.RECEIVING) {
            return denyAndLatch(source, PttDenyReason.RECEIVING, "MESH_PTT_RX_LOCKED")
        }
        if (channel.receiveOnly) return denyAndLatch(source, PttDenyReason.RECEIVE_ONLY, "MESH_RECEIVE_ONLY")
        if (!selectedFeatureAvailable()) {
            return denyAndLatch(source, PttDenyReason.TRANSPORT_UNAVAILABLE, selectedUnavailableCode())
        }
        val route = usableRoute() ?: return denyAndLatch(
            source,
            PttDenyReason.TRANSPORT_UNAVAILABLE,
            "MESH_ROUTE_UNAVAILABLE",
        )
        val currentIdentity = identity ?: return denyAndLatch(
            source,
            PttDenyReason.SAFETY_BLOCKED,
            "MESH_IDENTITY_UNAVAILABLE",
        )
        val radioId = currentIdentity.radioId
        // Each attempt gets a new increasing token and records the lifecycle epoch, so later
        // results can be checked against the current engine state.
        val attempt = PttAttempt(
            ++nextAttemptToken,
            lifecycleEpoch,
            selectedSession,
            channel,
            route,
            radioId,
            source,
            MeshFloorRequest(
                channel.id,
                radioId,
                channel.callType,
                channel.destinationTalkgroupId,
                channel.destinationRadioId,
                route.routeId,
            ),
        )
        pendingPtt = attempt
        _state.value = _state.value.copy(
            operation = CommunicationOperationState.REQUESTING_PTT,
            gatewayConnected = true,
            errorCode = null,
        )
        _meshStatus.value = _meshStatus.value.copy(
            floorState = MeshFloorState.REQUESTING,
        )
        return PttPreparation.Start(attempt)
    }

    private suspend fun finishPendingFailure(attempt: PttAttempt, code: String): Result<PttGrant> {
        mutex.withLock {
            // A stale or already cancelled attempt returns a cancelled grant and leaves the state
            // alone.
            if (!attemptValidLocked(attempt)) return cancelledGrant()
            attempt.cancelled = true
            pendingPtt = null
            releaseRequiredSources += attempt.source
            restoreIdleAfterFloorFailure(code)
        }
        return failure(code)
    }

    private suspend fun finishFloorDenial(attempt: PttAttempt, reason: MeshFloorDenyReason): Result<PttGrant> {
        val code = when (reason) {
            MeshFloorDenyReason.BUSY -> "MESH_FLOOR_BUSY"
            MeshFloorDenyReason.NO_ROUTE -> "MESH_ROUTE_UNAVAILABLE"
            // Both membership and policy denials map to the same code.
            MeshFloorDenyReason.NOT_MEMBER,
            MeshFloorDenyReason.POLICY,
            -> "MESH_EMERGENCY_BLOCKED"
            MeshFloorDenyReason.UNAVAILABLE -> "MESH_FLOOR_REQUEST_FAILED"
        }
        return mutex.withLock {
            if (!attemptValidLocked(attempt)) return@withLock cancelledGrant()
            attempt.cancelled = true
            pendingPtt = null
            releaseRequiredSources += attempt.source
            restoreIdleAfterFloorFailure(code)
            emitEvent(
                CommunicationEventType.FLOOR_DENIED,
                attempt.channel,
                errorCode = code,
            )
            // Every floor denial reaches the caller as FLOOR_BUSY, and the specific reason travels
            // only in the code.
            deniedGrant(PttDenyReason.FLOOR_BUSY, code)
        }
    }

    private fun cancelPendingLocked(code: String, latch: Boolean): FloorCleanup? {
        val pending = pendingPtt ?: return null
        pending.cancelled = true
        pending.permit.revoke()
        if (latch) releaseRequiredSources += pending.source
        pendingPtt = null
        // Idle is restored only if the engine is still requesting, so a newer operation state is
        // not overwritten.
        if (_state.value.operation == CommunicationOperationState.REQUESTING_PTT) {
            restoreIdleAfterFloorFailure(code)
        }
        emitEvent(
            CommunicationEventType.FLOOR_DENIED,
            pending.channel,
            errorCode = code,
        )
        // Yields cleanup only if the floor had been granted to this attempt.
        return claimCleanupLocked(pending)
    }

    internal fun cancelActiveLocked(code: String, latch: Boolean): FloorCleanup? {
        val active = activeTx ?: return null
        leaseJob?.cancel()
        leaseJob = null
        active.permit.revoke()
        active.attempt.cancelled = true
        // Every source that joined the transmission is latched, not just the first.
        if (latch) releaseRequiredSources += active.sources
        activeTx = null
        _state.value = _state.value.copy(
            selectedChannelId = null,
            activeCallerId = null,
            activeTalkgroupId = null,
            transmitStartedAt = null,
            operation = CommunicationOperationState.IDLE,
            gatewayConnected = !(usableRoute() != null && selectedFeatureAvailable()),
            errorCode = code,
        )
        _meshStatus.value = _meshStatus.value.copy(
            floorState = MeshFloorState.IDLE,
            lastErrorCode = code,
        )
        emitEvent(
            CommunicationEventType.TRANSMIT_ENDED,
            active.attempt.channel,
            errorCode = code,
        )
        return claimCleanupLocked(active.attempt)
    }

    // Hands out the floor cleanup of an attempt at most once.
    private fun claimCleanupLocked(attempt: PttAttempt): FloorCleanup? {
        // No grant means the floor was never held, so there is nothing to release.
        val grant = attempt.grant ?: return null
        if (attempt.cleanupClaimed) return null
        attempt.cleanupClaimed = true
        attempt.permit.revoke()
        return FloorCleanup(attempt.epoch, attempt.session, grant, attempt.permit)
    }

    /**
     * Runs outside the mutex because it suspends on session calls. Live voice is stopped before
     * the floor is released, and both calls are always made. If both fail, the stop failure is the
     * one reported.
     */
    internal suspend fun performCleanup(cleanup: FloorCleanup): String? {
        cleanup.permit.revoke()
        val stopResult = cleanup.session.stopLiveVoice(cleanup.grant.callId)
        val releaseResult = cleanup.session.releaseFloor(cleanup.grant.callId)
        val error = when {
            stopResult.isFailure -> "MESH_LIVE_VOICE_STOP_FAILED"
            releaseResult.isFailure -> "MESH_FLOOR_RELEASE_FAILED"
            else -> null
        } ?: return null
        mutex.withLock {
            // Only record the failure if the engine still runs the same session.
            if (lifecycleEpoch == cleanup.epoch && session === cleanup.session) {
                recordRejectedLocked(error)
            }
        }
        return error
    }

    private fun scheduleLeaseWatchdogLocked(tx: ActiveTransmission) {
        leaseJob?.cancel()
        // For example, a lease expiring at 10_500 ms with now at 10_000 ms gives 500 ms. A lease
        // already past expiry gives 0 and fires at once.
        val delayMillis = (tx.grant.leaseExpiresAt.toEpochMilli() - now().toEpochMilli())
            .coerceAtLeast(0L)
        // Ends the transmission once the floor lease runs out.
        leaseJob = scope.launch {
            delay(delayMillis)
            val cleanup = mutex.withLock {
                // Does nothing if this transmission already ended or was replaced.
                if (activeTx !== tx) return@launch
                cancelActiveLocked("MESH_FLOOR_LEASE_EXPIRED", true).also { refreshCapabilities() }
            }
            // Session calls happen after the lock is released.
            if (cleanup != null) performCleanup(cleanup)
        }
    }
}
