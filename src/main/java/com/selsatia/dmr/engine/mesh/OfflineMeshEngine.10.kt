package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import com.selsatia.dmr.engine.api.CommunicationState
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class OfflineMeshEngine(
    private val scope: CoroutineScope,
    private val now: () -> Instant = { Instant.now() },
    configuration: OfflineMeshConfiguration?,
) : CommunicationEngine {

    private val mutex = Mutex()
    private val _state = MutableStateFlow(CommunicationState())




    private val _meshStatus = MutableStateFlow(MeshRuntimeStatus())

    private val configuration = configuration
    private var session: AndroidMeshLinkSession? = null
    private var identity: MeshDeviceIdentity? = null
    private var selectedChannel: MeshChannel? = null
    private var activeGateway: MeshGatewayAdvertisement? = null
    private var gatewayExpiryJob: Job? = null
    private var inboundCall: MeshInboundCall? = null
    private var inboundStartedAt: Instant? = null

    private suspend fun handleGatewayLost(
        expectedGatewayId: String? = null,
        expectedEpoch: Long? = null,
        expectedExpiresAt: Instant? = null,
        source: MeshSignalSource? = null,
    ) {
        // The caller's job, taken before switching to NonCancellable so the expiry job is not cancelled by itself.
        val currentJob = coroutineContext[Job]
        // NonCancellable lets the state reset and cleanup finish even when the calling job, such
        // as the expiry job, is already being cancelled.
        withContext(NonCancellable) {
            val cleanup = mutex.withLock {
                if (session == null) return@withLock null
                // A stale signal source or a replaced gateway, epoch or expiry makes this a no-op,
                // so a late loss report cannot drop a newer gateway.
                if (source != null && !signalSourceCurrentLocked(source)) return@withLock null
                if (expectedGatewayId != null) {
                    if (activeGateway?.gatewayId != expectedGatewayId) return@withLock null
                    if (activeGateway?.routeEpoch != expectedEpoch) return@withLock null
                    if (expectedExpiresAt != null && activeGateway?.expiresAt != expectedExpiresAt) return@withLock null
                }
                // The reference is cleared whether or not the job was cancelled, so it never
                // points at a finished job.
                if (gatewayExpiryJob != currentJob) gatewayExpiryJob?.cancel()
                gatewayExpiryJob = null
                // The same-epoch-later-expiry allowance is set only for timer-driven losses, which
                // pass an expected expiry.
                activeGateway?.let { recordLostGatewayEpochLocked(it, sameEpochLaterExpiryAllowed = expectedExpiresAt != null) }
                activeGateway = null
                // A pending transmit is cancelled first; the active one is cancelled only when
                // nothing was pending.
                val lostCleanup = cancelPendingLocked("MESH_GATEWAY_LOST_DURING_TX", true)
                    ?: cancelActiveLocked("MESH_GATEWAY_LOST_DURING_TX", true)
                _state.value = _state.value.copy(
                    connectionState = CommunicationConnectionState.DEGRADED,
                    degraded = true,
                    degradationReasonCode = "MESH_GATEWAY_NOT_PRESENT",
                )
                _meshStatus.value = _meshStatus.value.copy(
                    activeGateway = null,
                )
                refreshReadiness()
                refreshCapabilities()
                emitEvent(CommunicationEventType.GATEWAY_CHANGED, reasonCode = "MESH_GATEWAY_NOT_PRESENT")
                lostCleanup
            }
            // Cleanup runs after the lock is released, so it never executes while the mutex is
            // held.
            cleanup?.let { performCleanup(it) }
        }
    }

    private suspend fun acceptInboundCall(call: MeshInboundCall, source: MeshSignalSource) {
        // Authentication runs before locking; no security configuration or a failed result gives
        // null, which is rejected below.
        val verifiedCall = configuration?.security
            ?.authenticateInboundCall(call)
            ?.getOrNull()
            ?.call
        var cleanup: FloorCleanup? = null
        mutex.withLock {
            if (!signalSourceCurrentLocked(source)) return@withLock
            val channel = selectedChannel
            val local = identity?.radioId
            if (verifiedCall == null || channel == null || local == null ||
                !validInboundCall(verifiedCall, channel, local)
            ) {
                recordRejectedLocked("MESH_INBOUND_CALL_REJECTED")
                return@withLock
            }
            // An accepted inbound call pre-empts any pending or active local transmit.
            cleanup = cancelPendingLocked("MESH_RX_PREEMPTED_TX", true) ?: cancelActiveLocked("MESH_RX_PREEMPTED_TX", true)
            inboundCall = verifiedCall
            inboundStartedAt = now()
            // The expiry is scheduled only after inboundCall is set, so it applies to this call.
            scheduleInboundFloorExpiryLocked(verifiedCall)
            _state.value = _state.value.copy(
                activeOperation = CommunicationOperationState.RECEIVING,
                currentSpeakerRadioId = verifiedCall.sourceRadioId,
                activeCallType = verifiedCall.callType,
                talkgroupId = verifiedCall.destinationTalkgroupId,
                privateCallPeerId = verifiedCall.destinationRadioId,
                privacyState = CommunicationPrivacyState.ENCRYPTED_VERIFIED,
                degraded = true,
                degradationReasonCode = null,
            )
            _meshStatus.value = _meshStatus.value.copy(floorState = MeshFloorState.HELD_REMOTE)
            emitEvent(
                CommunicationEventType.RECEIVE_STARTED,
                channel,
                verifiedCall.sourceRadioId,
                verifiedCall.callType,
                verifiedCall.destinationTalkgroupId,
                verifiedCall.destinationRadioId,
            )
        }
        // Cleanup stays outside the lock, as in handleGatewayLost.
        cleanup?.let { performCleanup(it) }
    }
}
