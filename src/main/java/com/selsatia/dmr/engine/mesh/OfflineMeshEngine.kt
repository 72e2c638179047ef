package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.PttInputSource
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * With a null configuration, the engine runs as DIRECT and USER unless the caller passes other
 * fallbacks.
 */
class OfflineMeshEngine(
    private val configuration: OfflineMeshConfiguration?,
    unconfiguredMode: OfflineMeshMode = configuration?.mode ?: OfflineMeshMode.DIRECT,
    unconfiguredRole: MeshNodeRole = configuration?.nodeRole ?: MeshNodeRole.USER,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val now: () -> Instant = { Instant.now() },
) : CommunicationEngine {

    // A non-null configuration always wins; the unconfigured mode and role only take effect when
    // configuration is null.
    override val transport: CommunicationTransport = configuration?.mode?.transport ?: unconfiguredMode.transport
    private val mode: OfflineMeshMode = configuration?.mode ?: unconfiguredMode
    private val nodeRole: MeshNodeRole = configuration?.nodeRole ?: unconfiguredRole

    // SupervisorJob keeps one failing child job, such as a lease or expiry timer, from cancelling
    // the other jobs in this scope.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val mutex = Mutex()
    private val channelSelectionMutex = Mutex()
    // With no replay, events emitted while nobody collects are lost; the 64 extra slots only
    // absorb slow collectors.
    private val _events = MutableSharedFlow<CommunicationEvent>(extraBufferCapacity = 64)
    // Property initializers run top to bottom, so anything initialState() reads must be declared
    // above this line.
    private val _state = MutableStateFlow(initialState())
    private val _capabilities = MutableStateFlow(initialCapabilities())

    private var evidence: MeshReadinessReport? = null
    private var identity: MeshDeviceIdentity? = null
    private var session: AndroidMeshLinkSession? = null
    private var connectAttempt: ConnectAttempt? = null
    private var selectedChannel: MeshChannel? = null
    private var channelSelectionInProgress = false
    private var closed = false
    private var lifecycleEpoch = 0L
    private var activeRoute: MeshRouteAdvertisement? = null
    private var activeGateway: MeshGatewayAdvertisement? = null
    private var activeTx: ActiveTransmission? = null
    private var pendingPtt: PttAttempt? = null
    private var sessionAttestation: MeshSessionAttestation? = null
    private var routeContinuityEpoch = 0L
    private var nextConnectToken = 0L
    private var signalJob: Job? = null
    private var leaseJob: Job? = null
    private var routeExpiryJob: Job? = null
    private var gatewayExpiryJob: Job? = null
    private var evidenceExpiryJob: Job? = null
    private var identityExpiryJob: Job? = null
    private var inboundFloorExpiryJob: Job? = null
    // Linked maps and sets keep insertion order, so iteration follows the order in which entries
    // were added.
    private val lostRouteFloorByChannel = linkedMapOf<String, LostRouteFloor>()
    private val lostGatewayFloorById = linkedMapOf<String, LostGatewayFloor>()
    private var inboundCall: MeshInboundCall? = null
    private var inboundStartedAt: java.time.Instant? = null
    private var nextAttemptToken = 0L
    private val authenticatedPeers = linkedMapOf<String, MeshPeerAdvertisement>()
    private val releaseRequiredSources = linkedSetOf<PttInputSource>()

    override val state: StateFlow<CommunicationState> = _state.asStateFlow()
    override val events: Flow<CommunicationEvent> = _events.asSharedFlow()
    override val capabilities: StateFlow<CommunicationCapabilities> = _capabilities.asStateFlow()

    private val _meshStatus = MutableStateFlow(initialMeshStatus())
    val meshStatus: StateFlow<MeshRuntimeStatus> = _meshStatus.asStateFlow()

    // Taken under mutex so every field comes from one consistent moment, not a mix of before and
    // after a concurrent change.
    suspend fun authorizationRuntimeBindingSnapshot(): OfflineMeshRuntimeAuthorizationBinding = mutex.withLock {
        val activeSession = session
        OfflineMeshRuntimeAuthorizationBinding(
            configuration != null,
            configuration?.releaseId,
            mode,
            nodeRole,
            configuration?.adapter?.kind,
            activeSession != null && _state.value.connection in setOf(
                CommunicationConnectionState.CONNECTED,
                CommunicationConnectionState.DEGRADED,
            ),
            sessionAttestation?.let { attestationPasses(it, nodeRole) } == true,
            identity?.credentialFingerprint,
            evidence?.evidenceId,
            evidence?.releaseId,
            evidence?.testedLinkKind,
            evidence?.testedIdentityFingerprint,
            selectedChannel?.id,
            selectedChannel?.callType,
            selectedChannel?.destinationTalkgroupId,
            selectedChannel?.destinationRadioId,
            activeRoute?.routeId,
            activeRoute?.routeEpoch,
            activeGateway?.gatewayId,
            activeGateway?.routeEpoch,
        )
    }
}
