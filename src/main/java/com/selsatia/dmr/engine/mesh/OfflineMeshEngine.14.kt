package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.EmergencyEvent

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class OfflineMeshEngine(
    private val configuration: OfflineMeshConfiguration? = OfflineMeshConfiguration(),
    private val mode: OfflineMeshMode,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val now: () -> Instant = Instant::now,
) : CommunicationEngine {
    private val mutex = Mutex()
    private val _state = MutableStateFlow(CommunicationState())
    private val _meshStatus = MutableStateFlow(MeshRuntimeStatus())

    private var selectedChannel: MeshChannel? = null
    private var activeRoute: MeshRouteAdvertisement? = null
    private var activeGateway: MeshGatewayAdvertisement? = null
    private var routeExpiryJob: Job? = null
    private var gatewayExpiryJob: Job? = null
    private var inboundFloorExpiryJob: Job? = null
    private var session: AndroidMeshLinkSession? = null
    private var lifecycleEpoch = 0L
    private var pendingPtt: PttAttempt? = null
    private var inboundCall: MeshInboundCall? = null
    private var inboundStartedAt: Instant? = null

    private fun scheduleInboundFloorExpiryLocked(inbound: MeshInboundCall) {
        inboundFloorExpiryJob?.cancel()
        // Captured so the timer can tell whether the engine lifecycle moved on while it was
        // waiting.
        val expectedEpoch = lifecycleEpoch
        inboundFloorExpiryJob = scope.launch {
            delay(delayUntil(inbound.floorLeaseExpiresAt))
            val stop: InboundStop = mutex.withLock {
                val current = inboundCall
                // A renewed lease changes floorLeaseExpiresAt and a new call changes callId, so a
                // timer left over from an older lease or call exits without touching state.
                if (session == null || lifecycleEpoch != expectedEpoch || current == null ||
                    current.callId != inbound.callId ||
                    current.floorLeaseExpiresAt != inbound.floorLeaseExpiresAt
                ) return@launch
                inboundFloorExpiryJob = null
                // Null when no start time was recorded. Clamped to 0 if the clock moved backwards
                // since the call started.
                val durationMillis = inboundStartedAt?.let {
                    (now().toEpochMilli() - it.toEpochMilli()).coerceAtLeast(0L)
                }
                emitEvent(
                    CommunicationEventType.RECEIVE_ENDED,
                    selectedChannel,
                    current.sourceRadioId,
                    current.callType,
                    current.destinationTalkgroupId,
                    current.destinationRadioId,
                    durationMillis,
                    reason = "MESH_INBOUND_FLOOR_LEASE_EXPIRED",
                )
                inboundCall = null
                inboundStartedAt = null
                _state.value = _state.value.copy(
                    receiveState = CommunicationOperationState.IDLE,
                    activeSourceRadioId = null,
                    activeCallType = null,
                    activeTalkgroupId = null,
                    activeRadioId = null,
                    degraded = true,
                    degradedReason = "MESH_INBOUND_FLOOR_LEASE_EXPIRED",
                )
                _meshStatus.value = _meshStatus.value.copy(
                    floorState = MeshFloorState.IDLE,
                    floorReason = "MESH_INBOUND_FLOOR_LEASE_EXPIRED",
                )
                // The null check on session above ran under this same lock, so it cannot have
                // become null before this line.
                InboundStop(session!!, inbound.callId, expectedEpoch)
            }
            // Called outside the mutex, after the call state has already been cleared, so other
            // locked work is not held up while the session stops receiving.
            val result = stop.session.stopLiveReceive(stop.callId)
            mutex.withLock {
                // Ignore the outcome if the session or lifecycle changed while stopping.
                val stillCurrent = session === stop.session && lifecycleEpoch == stop.epoch
                // Degraded is recomputed only if no new inbound call started while the lock was
                // released.
                if (stillCurrent && result.isSuccess && inboundCall == null) _state.value =
                    _state.value.copy(
                        degraded = usableRoute() == null || !selectedFeatureAvailable(),
                    )
                else if (stillCurrent && result.isFailure) {
                    // A stop failure is recorded only when it belongs to the current session and
                    // epoch.
                    recordRejectedLocked("MESH_LIVE_RECEIVE_STOP_FAILED")
                }
            }
        }
    }

    /**
     * Past expiries give 0, so the timer fires at once. An expiry 1500 ms ahead gives 1500.
     */
    private fun delayUntil(expiresAt: Instant): Long =
        (expiresAt.toEpochMilli() - now().toEpochMilli()).coerceAtLeast(0L)

    private fun scheduleRouteExpiryLocked(route: MeshRouteAdvertisement) {
        routeExpiryJob?.cancel()
        // Without a session no new timer is started, but any earlier one has already been
        // cancelled.
        val currentSession = session ?: return
        val epoch = lifecycleEpoch
        // Captures the session and epoch at scheduling time, so a later session or lifecycle
        // change makes this timer stale.
        val source = MeshSignalSource(currentSession, epoch)
        val delayMillis = (route.expiresAt.toEpochMilli() - now().toEpochMilli()).coerceAtLeast(0L)
        routeExpiryJob = scope.launch {
            delay(delayMillis)
            mutex.withLock {
                // The route id must match so that an expiry timer for a route that has since been
                // replaced does not clear the newer route.
                val stillCurrent = source.valid() && activeRoute?.routeId == route.routeId
                if (!stillCurrent) return@launch
                activeRoute = null
                // A pending push-to-talk attempt is tied to a route id, so it is dropped together
                // with the route.
                pendingPtt = null
                emitEvent(CommunicationEventType.ROUTE_EXPIRED, selectedChannel, reason = "MESH_ROUTE_EXPIRED")
                _state.value = _state.value.copy(
                    transmitState = CommunicationOperationState.IDLE,
                    pushToTalkGestureActive = false,
                    canPushToTalk = false,
                    pushToTalkBlockReason = "MESH_ROUTE_EXPIRED",
                )
                _meshStatus.value = _meshStatus.value.copy(
                    reason = "MESH_ROUTE_EXPIRED",
                    hopCount = 0,
                    qualityPercent = 0,
                )
            }
        }
    }

    private fun scheduleGatewayExpiryLocked(gateway: MeshGatewayAdvertisement) {
        gatewayExpiryJob?.cancel()
        val currentSession = session ?: return
        val epoch = lifecycleEpoch
        val source = MeshSignalSource(currentSession, epoch)
        val delayMillis = (gateway.expiresAt.toEpochMilli() - now().toEpochMilli())
            .coerceAtLeast(0L)
        gatewayExpiryJob = scope.launch {
            delay(delayMillis)
            mutex.withLock {
                val stillCurrent = source.valid() && activeGateway?.gatewayId == gateway.gatewayId
                if (!stillCurrent) return@launch
                activeGateway = null
                pendingPtt = null
                _state.value = _state.value.copy(
                    transmitState = CommunicationOperationState.IDLE,
                    pushToTalkGestureActive = false,
                    canPushToTalk = false,
                    pushToTalkBlockReason = "MESH_GATEWAY_EXPIRED",
                    canEmergency = false,
                    emergencyBlockReason = "MESH_GATEWAY_EXPIRED",
                )
                _meshStatus.value = _meshStatus.value.copy(
                    reason = "MESH_GATEWAY_EXPIRED",
                )
            }
        }
    }

    /**
     * Every condition is read again here, so an attempt becomes invalid if it was cancelled or
     * replaced, the session or epoch changed, an inbound call arrived, or the route or gateway
     * expired.
     */
    private fun attemptValidLocked(attempt: PttAttempt): Boolean = !attempt.cancelled &&
        pendingPtt === attempt && session === attempt.session &&
        lifecycleEpoch == attempt.epoch && inboundCall == null &&
        runtimeAuthorizationFailureCode() == null &&
        activeRoute?.routeId == attempt.route.routeId &&
        activeRoute?.expiresAt?.isAfter(now()) == true &&
        (mode != OfflineMeshMode.GATEWAY ||
            activeGateway?.expiresAt?.isAfter(now()) == true)

    /**
     * The grant must name exactly the attempt's channel, source and destination. An election term
     * of 0 is accepted.
     */
    private fun validOutgoingGrant(
        grant: MeshFloorGrantEnvelope,
        attempt: PttAttempt,
    ): Boolean = grant.callId.isNotBlank() &&
        grant.channelId == attempt.channel.id &&
        grant.sourceRadioId == attempt.localRadioId &&
        grant.callType == attempt.channel.callType &&
        grant.destinationTalkgroupId == attempt.channel.destinationTalkgroupId &&
        grant.destinationRadioId == attempt.channel.destinationRadioId &&
        grant.electionTerm >= 0L && grant.leaseExpiresAt.isAfter(now()) &&
        grant.authenticationEnvelopeId.isNotBlank()

    private fun validInboundCall(
        call: MeshInboundCall,
        channel: MeshChannel,
        localRadioId: Int,
    ): Boolean = call.callId.isNotBlank() && call.channelId == channel.id &&
        call.sourceRadioId > 0 && call.sourceRadioId != localRadioId &&
        call.floorLeaseExpiresAt.isAfter(now()) && call.encryptedLiveVoice &&
        call.authenticationEnvelopeId.isNotBlank() && when (channel.callType) {
            CommunicationCallType.GROUP -> call.callType ==
                CommunicationCallType.GROUP &&
                call.destinationTalkgroupId ==
                channel.destinationTalkgroupId &&
                call.destinationRadioId == null
            CommunicationCallType.PRIVATE -> call.callType ==
                CommunicationCallType.PRIVATE &&
                call.sourceRadioId == channel.destinationRadioId &&
                call.destinationRadioId == localRadioId &&
                call.destinationTalkgroupId == null
            // ALL_CALL channels never accept inbound calls.
            CommunicationCallType.ALL_CALL -> false
        }

    private fun validRouteStructure(route: MeshRouteAdvertisement): Boolean =
        route.routeId.isNotBlank() && route.channelId.isNotBlank() &&
            route.hopCount in 1..(configuration?.maxHopLimit ?: 0) &&
            (mode != OfflineMeshMode.DIRECT || route.hopCount == 1) &&
            route.backupPathCount >= 0 && route.routeEpoch >= 0 &&
            route.expiresAt.isAfter(now()) &&
            route.authenticationEnvelopeId.isNotBlank() &&
            (route.packetLossPercent == null ||
                route.packetLossPercent in 0.0..100.0) &&
            (route.latencyMs == null || route.latencyMs >= 0) &&
            (route.jitterMs == null || route.jitterMs >= 0) &&
            (route.qualityPercent == null || route.qualityPercent in 0..100)

    private fun validInboundEmergency(
        inbound: MeshInboundEmergency,
        channel: MeshChannel,
        localRadioId: Int,
    ): Boolean {
        val issuedAt = now()
        // toEpochMilli throws ArithmeticException for instants outside the Long millisecond range,
        // so such timestamps are rejected instead of thrown.
        val ageMillis = runCatching {
            issuedAt.toEpochMilli() - inbound.event.timestamp.toEpochMilli()
        }.getOrNull() ?: return false
        val route = usableRoute() ?: return false
        // A null configuration rejects every inbound emergency.
        val maxHopLimit = configuration?.maxHopLimit ?: return false
        return emergencyFramesAvailable() && selectedFeatureAvailable() &&
            validOpaqueId(inbound.callId) &&
            validNodeId(inbound.sourceNodeId) &&
            inbound.event.id.length in 8..128 && inbound.event.id.all(::isEmergencyIdCharacter) &&
            inbound.channelId == channel.id &&
            inbound.callType == CommunicationCallType.GROUP &&
            channel.callType == CommunicationCallType.GROUP &&
            validRadioAddress(inbound.sourceRadioId) && inbound.sourceRadioId != localRadioId &&
            inbound.destinationTalkgroupId == channel.destinationTalkgroupId &&
            inbound.destinationRadioId == null &&
            inbound.event.talkgroupId == channel.destinationTalkgroupId &&
            inbound.hopCount in 1..maxHopLimit &&
            route.hopCount == inbound.hopCount &&
            (mode != OfflineMeshMode.DIRECT || inbound.hopCount == 1) &&
            inbound.expiresAt.isAfter(issuedAt) &&
            ageMillis in -30_000L..300_000L
    }

    private fun validOutboundEmergency(event: EmergencyEvent, channel: MeshChannel): Boolean {
        val issuedAt = now()
        val ageMillis = runCatching {
            issuedAt.toEpochMilli() - event.timestamp.toEpochMilli()
        }.getOrNull() ?: return false
        return channel.callType == CommunicationCallType.GROUP &&
            event.talkgroupId == channel.destinationTalkgroupId &&
            event.id.length in 8..128 && event.id.all(::isEmergencyIdCharacter) &&
            ageMillis in -30_000L..300_000L
    }
}
