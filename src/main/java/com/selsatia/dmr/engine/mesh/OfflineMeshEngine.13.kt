package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class OfflineMeshEngine(
    override val transport: CommunicationTransport,
    private val mode: OfflineMeshMode,
    private val nodeRole: MeshNodeRole,
    private val now: () -> Instant,
    private val scope: CoroutineScope,
) : CommunicationEngine {
    /**
     * A floor message to send on the session after the lock is released.
     */
    private data class FloorCleanup(
        val session: AndroidMeshLinkSession,
        val type: MeshFloorMessageType,
        val callId: String,
        val floor: Int,
        val reason: String,
    )

    /**
     * Everything the expiry path must release once the lock is released.
     */
    private data class RuntimeShutdown(
        val session: AndroidMeshLinkSession,
        val identity: MeshDeviceIdentity?,
        val cleanups: List<FloorCleanup>,
        val inboundCallId: String?,
    )

    private val mutex = Mutex()
    private val _state = MutableStateFlow(initialState())
    private val _capabilities = MutableStateFlow(initialCapabilities())
    private val _meshStatus = MutableStateFlow(
        MeshRuntimeStatus(
            mode = mode,
            nodeRole = nodeRole,
            readinessMatrix = MeshReadinessMatrix.initial(),
            floorState = MeshFloorState.BLOCKED,
            denialCode = "MESH_NOT_INITIALIZED",
        ),
    )

    override val state: StateFlow<CommunicationState> = _state.asStateFlow()
    override val capabilities: StateFlow<CommunicationCapabilities> =
        _capabilities.asStateFlow()
    val meshStatus: StateFlow<MeshRuntimeStatus> = _meshStatus.asStateFlow()

    /**
     * Late collectors receive the last 8 events, such as a FAULT.
     */
    private val _events = MutableSharedFlow<CommunicationEvent>(replay = 8)
    override val events: Flow<CommunicationEvent> = _events.asSharedFlow()

    private var evidence: MeshReadinessReport? = null
    private var identity: MeshDeviceIdentity? = null
    private var session: AndroidMeshLinkSession? = null
    private var selectedChannel: MeshChannel? = null
    private var lifecycleEpoch = 0L
    private var identityExpiryJob: Job? = null
    private var evidenceExpiryJob: Job? = null

    private var inboundCall: MeshInboundCall? = null
    private var inboundStartedAt: Instant? = null

    private fun scheduleIdentityExpiryLocked(
        epoch: Long,
        value: MeshDeviceIdentity,
    ) {
        // Only one identity timer exists at a time. The epoch bound at scheduling lets enforcement
        // detect a replaced runtime.
        identityExpiryJob?.cancel()
        identityExpiryJob = scope.launch {
            delay(delayUntil(effectiveIdentityExpiresAt(value)))
            enforceRuntimeAuthorizationExpiry(
                code = "MESH_IDENTITY_EXPIRED",
                expectedEpoch = epoch,
                expectedIdentity = value,
            )
        }
    }

    private fun scheduleEvidenceExpiryLocked(
        epoch: Long,
        value: MeshReadinessReport,
    ) {
        // Only one evidence timer exists at a time, bound to this epoch and report.
        evidenceExpiryJob?.cancel()
        evidenceExpiryJob = scope.launch {
            delay(delayUntil(value.expiresAt))
            enforceRuntimeAuthorizationExpiry(
                code = "MESH_EVIDENCE_EXPIRED",
                expectedEpoch = epoch,
                expectedEvidence = value,
            )
        }
    }

    private suspend fun enforceRuntimeAuthorizationExpiry(
        code: String,
        expectedEpoch: Long,
        expectedIdentity: MeshDeviceIdentity? = null,
        expectedEvidence: MeshReadinessReport? = null,
    ): Unit = withContext(NonCancellable) {
        // The lock only snapshots what must be released. Cleanup, stopping receive and closing run
        // after it is released.
        val shutdown = mutex.withLock {
            val currentSession = session
            // Skip when the runtime was already replaced or the expiring authorization is no longer current.
            if (
                currentSession == null ||
                lifecycleEpoch != expectedEpoch ||
                (expectedIdentity != null && identity !== expectedIdentity) ||
                (expectedEvidence != null && evidence !== expectedEvidence)
            ) {
                return@withLock null
            }

            // These are read before the runtime is cleared, so the end event and stopLiveReceive
            // still see the live call.
            val activeCall = inboundCall
            val startedAt = inboundStartedAt
            // A call started at 10_000 ms and ending at 12_500 ms gives 2_500. A clock that steps
            // back gives 0, and no start time gives null.
            val durationMillis = startedAt?.let {
                now().toEpochMilli() - it.toEpochMilli()
            }?.coerceAtLeast(0L)
            val cleanups = mutableListOf<FloorCleanup>()
            // Pending floor state is cancelled before active state. Either may yield nothing to
            // clean up.
            cancelPendingLocked(code, latch = true)?.let(cleanups::add)
            cancelActiveLocked(code, latch = true)?.let(cleanups::add)

            if (activeCall != null) {
                emitEvent(
                    type = CommunicationEventType.RECEIVE_ENDED,
                    channel = selectedChannel,
                    sourceRadioId = activeCall.sourceRadioId,
                    callType = activeCall.callType,
                    destinationTalkgroupId =
                        activeCall.destinationTalkgroupId,
                    destinationRadioId = activeCall.destinationRadioId,
                    durationMillis = durationMillis,
                    denialCode = code,
                )
            }

            val shutdownResult = RuntimeShutdown(
                session = currentSession,
                identity = identity,
                cleanups = cleanups,
                inboundCallId = activeCall?.callId,
            )
            // Bumping the epoch makes any other timer armed for the old runtime skip at the check
            // above.
            lifecycleEpoch++
            clearRuntimeLocked()
            _state.value = CommunicationState(
                transport = transport,
                connection = CommunicationConnectionState.FAULT,
                operation = CommunicationOperationState.ERROR,
                privacy = CommunicationPrivacyState.BLOCKED,
                emergencyBlocked = true,
                denialCode = code,
            )
            _capabilities.value = initialCapabilities()
            _meshStatus.value = MeshRuntimeStatus(
                mode = mode,
                nodeRole = nodeRole,
                readinessMatrix = MeshReadinessMatrix.uniform(
                    MeshFeatureReadinessState.UNAVAILABLE,
                    code,
                ),
                floorState = MeshFloorState.BLOCKED,
                denialCode = code,
            )
            emitEvent(
                type = CommunicationEventType.FAULT,
                denialCode = code,
            )
            shutdownResult
        } ?: return@withContext

        // Floor cleanups run first, then receive stops, then the session closes, and the identity
        // closes last.
        shutdown.cleanups.forEach { cleanup -> performCleanup(cleanup) }
        shutdown.inboundCallId?.let { shutdown.session.stopLiveReceive(it) }
        shutdown.session.close()
        shutdown.identity?.close()
    }
}
