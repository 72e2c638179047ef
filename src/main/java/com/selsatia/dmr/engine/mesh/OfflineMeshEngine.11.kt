package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineMeshEngine(
    private val configuration: OfflineMeshConfiguration?,
    private val now: () -> Instant
) : CommunicationEngine {
    private var identity: MeshDeviceIdentity? = null
    private var selectedChannel: MeshChannel? = null
    private var activeTx: ActiveTransmission? = null
    private var inboundCall: MeshInboundCall? = null
    private var inboundFloorExpiryJob: Job? = null
    private var inboundStartedAt: Instant? = null
    private val mutex = Mutex()
    private val _state = MutableStateFlow(CommunicationState())
    private val _meshStatus = MutableStateFlow(MeshRuntimeStatus())

    override val state: StateFlow<CommunicationState> = _state

    private suspend fun acceptInboundEmergency(
        emergency: MeshInboundEmergency,
        source: MeshSignalSource
    ) {
        // Authentication runs before the lock is taken, so slow or suspending verification never
        // holds the mutex; its result is only acted on after the source check under the lock.
        val authenticated = configuration?.security?.authenticateEmergency(emergency)?.getOrNull()
            ?.emergency
        mutex.withLock {
            // The source may have been replaced while authentication ran, so a stale signal is
            // dropped without recording a rejection.
            if (!signalSourceCurrentLocked(source)) return
            val channel = selectedChannel
            val local = identity?.radioId
            if (authenticated == null || channel == null || local == null ||
                !validInboundEmergency(authenticated, channel, local)
            ) {
                recordRejectedLocked("MESH_INBOUND_EMERGENCY_REJECTED")
                return
            }
            emitEvent(
                CommunicationEventType.EMERGENCY,
                channel,
                authenticated.sourceRadioId,
                authenticated.callType,
                authenticated.destinationTalkgroupId,
                authenticated.destinationRadioId,
                hopCount = authenticated.hopCount,
                details = "MESH_EMERGENCY_${authenticated.event.kind.name}",
                timestamp = authenticated.event.timestamp
            )
        }
    }

    private suspend fun endInboundCall(
        signal: MeshLinkSignal.ReceiveEnded,
        source: MeshSignalSource
    ) {
        val authenticated = configuration?.security?.authenticateReceiveEnd(
            signal.callId,
            signal.channelId,
            signal.authenticationEnvelopeId
        )?.getOrNull()
        mutex.withLock {
            if (!signalSourceCurrentLocked(source)) return
            // An end signal with no inbound call in progress is ignored rather than counted as
            // rejected.
            val call = inboundCall ?: return
            if (authenticated == null ||
                authenticated.callId != call.callId ||
                authenticated.channelId != call.channelId
            ) {
                recordRejectedLocked("MESH_INBOUND_CALL_REJECTED")
                return
            }
            // Null when no start time was recorded; the clamp keeps a backward clock at zero, e.g.
            // start 1000 ms and now 900 ms gives 0.
            val durationMs = inboundStartedAt?.let {
                (now().toEpochMilli() - it.toEpochMilli()).coerceAtLeast(0)
            }
            // The floor expiry job is stopped so it cannot fire for a call that has already ended.
            inboundFloorExpiryJob?.cancel()
            inboundFloorExpiryJob = null
            emitEvent(
                CommunicationEventType.RECEIVE_ENDED,
                selectedChannel,
                call.sourceRadioId,
                call.callType,
                call.destinationTalkgroupId,
                call.destinationRadioId,
                durationMs = durationMs
            )
            inboundCall = null
            inboundStartedAt = null
            _state.value = _state.value.copy(
                operationState = CommunicationOperationState.IDLE,
                remoteRadioId = null,
                floorHolderRadioId = null,
                receiveActiveSinceEpochMs = null,
                receiverRadioId = null,
                transmitBlocked = usableRoute() == null || !selectedFeatureAvailable()
            )
            _meshStatus.value = _meshStatus.value.copy(
                floorState = MeshFloorState.IDLE
            )
        }
    }

    private suspend fun handleFloorRevoked(callId: String, source: MeshSignalSource) {
        // Cancellation is decided under the lock, but the returned cleanup runs after the lock is
        // released.
        val cleanup = mutex.withLock {
            // A revocation for any call other than the current grant, or when nothing is
            // transmitting, is ignored.
            if (!signalSourceCurrentLocked(source) || activeTx?.grant?.callId != callId) {
                return
            }
            cancelActiveLocked(
                code = "MESH_FLOOR_BUSY",
                latch = true
            )
        }
        cleanup?.let { performCleanup(it) }
    }

    private suspend fun handleLinkFault(source: MeshSignalSource) {
        val cleanups = mutex.withLock {
            if (!signalSourceCurrentLocked(source)) return
            buildList {
                // Both pending and active work are cancelled with latching; either may return no
                // cleanup.
                cancelPendingLocked("MESH_LINK_FAULT", true)?.let(::add)
                cancelActiveLocked("MESH_LINK_FAULT", true)?.let(::add)
                _state.value = _state.value.copy(
                    connectionState = CommunicationConnectionState.FAULT,
                    operationState = CommunicationOperationState.ERROR,
                    lastErrorCode = "MESH_LINK_FAULT",
                    transmitBlocked = true
                )
                _meshStatus.value = _meshStatus.value.copy(
                    floorState = MeshFloorState.BLOCKED,
                    lastErrorCode = "MESH_LINK_FAULT"
                )
                refreshCapabilities()
                emitEvent(
                    CommunicationEventType.FAULT,
                    details = "MESH_LINK_FAULT"
                )
            }
        }
        cleanups.forEach { performCleanup(it) }
    }
}
