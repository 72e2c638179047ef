package com.selsatia.dmr.engine.mesh

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex

internal class ProductionAndroidMeshLinkSession(
    private val request: MeshSessionRequest,
    identity: ProductionMeshDeviceIdentity,
    private val localBeacon: SignedMeshDiscoveryBeacon,
    private val platformProbe: AndroidMeshPlatformProbe,
    private val awareFactory: RealAndroidMeshBearerFactory,
    private val directFactory: RealAndroidMeshBearerFactory,
    internal val handshake: MeshAuthenticatedSessionHandshake,
    private val groupKeyProvider: MeshGroupKeyProvider,
    internal val evidenceRegistry: LiveMeshEvidenceRegistry,
    private val audio: MeshLiveAudioEndpoint,
    internal val nowMs: () -> Long,
    dispatcher: CoroutineDispatcher,
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {

    private val identity = identity
    /**
     * SupervisorJob keeps one failed child job from cancelling the rest of the session's jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    override val nodeId: String get() = identity.nodeId
    override val credentialFingerprint: String get() = identity.credentialFingerprint
    override suspend fun signWire(bytes: ByteArray): Result<ByteArray> = identity.sign(bytes)

    private val mutex = Mutex(); private val transmitSendMutex = Mutex(); private val emergencySendMutex = Mutex(); private val routeRefreshMutex = Mutex(); internal val bearerLifecycleLock = Any(); internal val closed = AtomicBoolean(false); private val discoveryStarted = AtomicBoolean(false)
    /**
     * No replay and a 128-signal buffer: a collector sees only signals emitted after it
     * subscribes.
     */
    internal val mutableSignals = MutableSharedFlow<MeshLinkSignal>(0, 128); override val signals: Flow<MeshLinkSignal> = mutableSignals.asSharedFlow()
    @Volatile private var selectedChannel: MeshChannel? = null; @Volatile internal var bearer: RealAndroidMeshBearerSession? = null; private var bearerJob: Job? = null
    @Volatile private var activeRoute: MeshRouteAdvertisement? = null; @Volatile private var groupCipher: MemoryOnlyMeshGroupCipher? = null; private var groupKeyExpiryJob: Job? = null
    private val peerJobs = ConcurrentHashMap<String, Job>()
    internal val peerExpiryJobs = ConcurrentHashMap<String, Job>()
    internal val peerRetryJobs = ConcurrentHashMap<String, Job>()
    internal val authenticatedLinks = ConcurrentHashMap<String, AuthenticatedPeerLink>()
    private val identities = ConcurrentHashMap<String, LiveMeshVerifiedIdentity>()
    private val identityLock = Any()
    private val validator = LiveMeshWireValidator(
        identity.networkId,
        LiveMeshIdentityLookup { fingerprint -> identities[fingerprint] },
    )
    /**
     * Both epochs start at 1.
     */
    @Volatile private var routeEpoch = 1L
    internal val topologyEpoch = AtomicLong(1L)
    private val messageSequence = AtomicLong(0)
    private val pendingFloor = ConcurrentHashMap<String, PendingFloorRequest>()
    private val pendingFloorLock = Any()
    private val observedFloorGrants = ConcurrentHashMap<String, MeshFloorGrantEnvelope>()
    private val floorGrantLock = Any()
    private val controllerLock = Any()
    private var routeRefreshJob: Job? = null
    private var activeInboundCall: MeshInboundCall? = null
    private var inboundLeaseJob: Job? = null
    private var activeTransmission: ActiveMeshTransmission? = null
    private var transmitLeaseJob: Job? = null
    private var controllerFloor: ControllerFloor? = null
    private var localAuthorizationExpiryJob: Job? = null
    private var permitRevocationJob: Job? = null
    internal val topologyLock = Any()
    internal val peerRetryCount = ConcurrentHashMap<String, Int>()

    init {
        val expiresAtMs = identity.expiresAt.toEpochMilli()
        // The local identity is seeded into the fingerprint map that the validator looks up, so
        // frames signed with this node's own credential resolve like a peer's.
        identities[identity.credentialFingerprint] = LiveMeshVerifiedIdentity(
            identity.networkId,
            identity.nodeId,
            identity.radioId,
            identity.credentialFingerprint,
            identity.nodeRole,
            expiresAtMs,
            identity.revocationValidUntilMs,
            identity.allowedTalkgroupIds.toSet(),
            identity.privateCallsAllowed,
            identity.publicKeySpkiDer.copyOf(),
        )
    }

    override suspend fun startAuthenticatedDiscovery(): Result<Unit> = runCatching {
        // Discovery runs at most once per session. The flag is set before any bearer starts and is
        // not cleared here when a later step throws, so a repeated call fails with
        // MESH_DISCOVERY_ALREADY_STARTED.
        check(!closed.get()) { "MESH_BEARER_CLOSED" }; checkIdentityCurrent(); check(discoveryStarted.compareAndSet(false, true)) { "MESH_DISCOVERY_ALREADY_STARTED" }; scheduleLocalAuthorizationExpiry()
        val decision = AndroidMeshPlatformPolicy.decide(
            platformProbe.snapshot(),
        )
        // Any other kind means the policy found no usable link; its diagnostic code becomes the
        // failure.
        val started = when (decision.selectedKind) {
            AndroidMeshLinkKind.AWARE -> startBearerWithAwareFallback()
            AndroidMeshLinkKind.DIRECT -> startBearer(directFactory).getOrThrow()
            else -> throw RealMeshBearerException(decision.diagnosticCode)
        }
        // Re-checked under bearerLifecycleLock after the bearer starts: if the local identity
        // expired meanwhile, or the bearer field no longer holds the session just started, the
        // start is reported as stale instead of success.
        synchronized(bearerLifecycleLock) { check(localIdentityIsCurrent(nowMs()) && bearer === started) { "MESH_DISCOVERY_START_STALE" } }
    }

    // Falls back to the direct bearer only when the aware failure allows it.
    private suspend fun startBearerWithAwareFallback(): RealAndroidMeshBearerSession {
        val aware = startBearer(awareFactory)
        if (aware.isSuccess) return aware.getOrThrow()
        // A failed Result always carries its exception, so this is non-null.
        val failure = aware.exceptionOrNull()!!
        if (failure is RealMeshBearerException && failure.directFallbackPermitted) return startBearer(directFactory).getOrThrow()
        throw failure
    }
}
