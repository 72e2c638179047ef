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
import kotlin.jvm.internal.Ref
import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.api.EmergencyEvent
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.Volatile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * The session is also the LiveMeshSigningIdentity passed as `identity = this` when frames are
 * originated, so every outbound frame is signed through signWire. nowMs is the single clock behind
 * every expiry, lease and window check in the class.
 */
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

    /**
     * The only holder of the local credential; hello creation, signing and all local validity
     * checks read this field.
     */
    private val identity = identity
    /**
     * SupervisorJob keeps a failing peer, retry or refresh coroutine from cancelling its siblings;
     * the whole scope is cancelled only at the end of closeWithCaller.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    override val nodeId: String get() = identity.nodeId
    override val credentialFingerprint: String get() = identity.credentialFingerprint
    /**
     * Delegates to the local identity; LiveMeshWireFrameFactory.originate reaches it through this
     * session.
     */
    override suspend fun signWire(bytes: ByteArray): Result<ByteArray> = identity.sign(bytes)

    /**
     * mutex guards the selected channel, group cipher, active route, route epoch and call slots.
     * transmitSendMutex serialises VOICE_START, voice packets, VOICE_END and stopTransmit.
     * emergencySendMutex is held by both selectChannel and sendEmergency, so a channel switch and
     * an emergency send never interleave. discoveryStarted makes discovery one-shot.
     */
    private val mutex = Mutex(); private val transmitSendMutex = Mutex(); private val emergencySendMutex = Mutex(); private val routeRefreshMutex = Mutex(); internal val bearerLifecycleLock = Any(); internal val closed = AtomicBoolean(false); private val discoveryStarted = AtomicBoolean(false)
    /**
     * With replay 0 and an extra buffer of 128, a signal emitted while nobody collects is dropped;
     * with a slow collector up to 128 signals queue before emit suspends.
     */
    internal val mutableSignals = MutableSharedFlow<MeshLinkSignal>(0, 128); override val signals: Flow<MeshLinkSignal> = mutableSignals.asSharedFlow()
    /**
     * bearer is read without the lock but written only under bearerLifecycleLock; bearerJob is the
     * collector of that bearer's event flow.
     */
    @Volatile private var selectedChannel: MeshChannel? = null; @Volatile internal var bearer: RealAndroidMeshBearerSession? = null; private var bearerJob: Job? = null
    @Volatile private var activeRoute: MeshRouteAdvertisement? = null; @Volatile private var groupCipher: MemoryOnlyMeshGroupCipher? = null; private var groupKeyExpiryJob: Job? = null
    /**
     * Keyed by bearer peer handle; each job runs handlePeerChannel for the newest channel of that
     * handle.
     */
    private val peerJobs = ConcurrentHashMap<String, Job>()
    internal val peerExpiryJobs = ConcurrentHashMap<String, Job>()
    internal val peerRetryJobs = ConcurrentHashMap<String, Job>()
    /**
     * Keyed by bearer peer handle; a link becomes usable for traffic only after its accepted flag
     * is set by acceptAuthenticatedPeer.
     */
    internal val authenticatedLinks = ConcurrentHashMap<String, AuthenticatedPeerLink>()
    /**
     * Keyed by credential fingerprint and seeded with the local identity in init; peer entries are
     * added by cacheIdentity and removed when no link carries that fingerprint, with the removed
     * public key wiped.
     */
    private val identities = ConcurrentHashMap<String, LiveMeshVerifiedIdentity>()
    private val identityLock = Any()
    /**
     * The lookup reads the live map, so a verification always sees the current cache rather than a
     * snapshot.
     */
    private val validator = LiveMeshWireValidator(
        identity.networkId,
        LiveMeshIdentityLookup { fingerprint -> identities[fingerprint] },
    )
    /**
     * Bumped on every channel selection and route removal; send and refresh contexts record it and
     * become stale as soon as it moves.
     */
    @Volatile private var routeEpoch = 1L
    /**
     * Advanced whenever the set of links changes (accept, remove, detach, close); route refresh
     * aborts when it moved between snapshot and commit.
     */
    internal val topologyEpoch = AtomicLong(1L)
    /**
     * Sequence for frames that carry no override; voice packets use the group cipher's own
     * sequence instead.
     */
    private val messageSequence = AtomicLong(0)
    /**
     * Remote floor requests awaiting a controller answer, keyed by call id and capped at 64
     * entries in requestFloor.
     */
    private val pendingFloor = ConcurrentHashMap<String, PendingFloorRequest>()
    private val pendingFloorLock = Any()
    /**
     * Every floor grant this node has issued or verified, keyed by call id; rememberObservedGrant
     * bounds it at 256 unexpired entries.
     */
    private val observedFloorGrants = ConcurrentHashMap<String, MeshFloorGrantEnvelope>()
    private val floorGrantLock = Any()
    private val controllerLock = Any()
    private var routeRefreshJob: Job? = null
    /**
     * activeInboundCall and activeTransmission act as one slot: every path that fills one refuses
     * while either is set.
     */
    private var activeInboundCall: MeshInboundCall? = null
    private var inboundLeaseJob: Job? = null
    private var activeTransmission: ActiveMeshTransmission? = null
    private var transmitLeaseJob: Job? = null
    private var controllerFloor: ControllerFloor? = null
    private var localAuthorizationExpiryJob: Job? = null
    private var permitRevocationJob: Job? = null
    internal val topologyLock = Any()
    /**
     * Retry attempts per peer handle, counted by schedulePeerRetry and cleared only by removePeer
     * and close.
     */
    internal val peerRetryCount = ConcurrentHashMap<String, Int>()

    init {
        val expiresAtMs = identity.expiresAt.toEpochMilli()
        // The local credential is cached like any peer so the validator, controller election and
        // reachability checks see it; the key bytes are copied because close wipes every cached
        // key array.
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

    /**
     * Order matters: closed and identity are checked before the one-shot flag, so a rejected call
     * leaves discovery startable, while any later failure leaves the flag set and this session
     * cannot start discovery again. The expiry timer is armed before the bearer opens.
     */
    override suspend fun startAuthenticatedDiscovery(): Result<Unit> = runCatching {
        check(!closed.get()) { "MESH_BEARER_CLOSED" }; checkIdentityCurrent(); check(discoveryStarted.compareAndSet(false, true)) { "MESH_DISCOVERY_ALREADY_STARTED" }; scheduleLocalAuthorizationExpiry()
        val decision = AndroidMeshPlatformPolicy.decide(
            platformProbe.snapshot(),
        )
        // The platform policy picks the bearer kind; any kind other than the two Wi-Fi ones fails
        // with the policy's diagnostic code.
        val started = when (decision.selectedKind) {
            AndroidMeshLinkKind.WIFI_AWARE -> startBearerWithAwareFallback()
            AndroidMeshLinkKind.WIFI_DIRECT -> startBearer(directFactory).getOrThrow()
            else -> throw RealMeshBearerException(decision.diagnosticCode)
        }
        // Close or identity expiry may have landed while the bearer was starting; in that case the
        // started bearer is no longer installed and the call fails as stale.
        synchronized(bearerLifecycleLock) { check(localIdentityIsCurrent(nowMs()) && bearer === started) { "MESH_DISCOVERY_START_STALE" } }
    }

    // Falls back to the direct bearer only when the aware failure allows it.
    private suspend fun startBearerWithAwareFallback(): RealAndroidMeshBearerSession {
        val aware = startBearer(awareFactory)
        if (aware.isSuccess) return aware.getOrThrow()
        // The non-null assertion holds because a Result that is not a success always carries an
        // exception.
        val failure = aware.exceptionOrNull()!!
        // When the direct start also fails, its exception is thrown and the Aware failure is
        // discarded.
        if (failure is RealMeshBearerException && failure.directFallbackPermitted) return startBearer(directFactory).getOrThrow()
        throw failure
    }

    /**
     * Opens a bearer session, installs it as the current bearer, starts it and only then releases
     * its event collector. Every failure after opening cancels the collector, uninstalls the
     * session if it is still installed, closes it and rethrows.
     */
    private suspend fun startBearer(
        factory: RealAndroidMeshBearerFactory,
    ): Result<RealAndroidMeshBearerSession> = runCatching {
        val session = factory.open(localBeacon = localBeacon, expectedNetworkId = identity.networkId).getOrThrow()
        val ready = CompletableDeferred<Unit>()
        // UNDISPATCHED subscribes to the event flow before start() runs, so events raised during
        // start are collected rather than missed.
        val collector = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            session.events.collect { event ->
                ready.await()
                handleBearerEvent(session, event)
            }
        }
        var installed = false
        synchronized(bearerLifecycleLock) {
            val current = nowMs()
            // localIdentityIsCurrent also returns false after close, so a closed session never
            // installs a new bearer.
            if (localIdentityIsCurrent(current)) {
                bearer = session
                bearerJob = collector
                installed = true
            }
        }
        if (!installed) {
            collector.cancel()
            session.close()
            throw discoveryStartInvalidated()
        }
        try {
            session.start().getOrThrow()
            synchronized(bearerLifecycleLock) {
                val current = nowMs()
                // Close clears bearer and bearerJob, and identity expiry fails the first
                // condition; either one turns a successful start into a stale failure.
                check(localIdentityIsCurrent(current) && bearer === session && bearerJob === collector) {
                    "MESH_DISCOVERY_START_STALE"
                }
            }
            ready.complete(Unit)
        } catch (exception: Throwable) {
            collector.cancel()
            synchronized(bearerLifecycleLock) {
                // The fields are cleared only if they still point to this attempt, so a newer
                // bearer installed meanwhile is left alone.
                if (bearer === session) bearer = null
                if (bearerJob === collector) bearerJob = null
            }
            session.close()
            throw exception
        }
        session
    }

    /**
     * A closed session reports a bearer exception that forbids the direct fallback, so an Aware
     * start invalidated by close does not go on to try Wi-Fi Direct.
     */
    private fun discoveryStartInvalidated(): Throwable = if (closed.get()) {
        RealMeshBearerException("MESH_BEARER_CLOSED", directFallbackPermitted = false)
    } else {
        IllegalStateException("MESH_LOCAL_IDENTITY_EXPIRED_OR_REVOKED")
    }

    /**
     * Runs on the bearer's collector coroutine; slow work is launched on the session scope so the
     * collector keeps draining events. PeerChannelReady is the only event that carries an open
     * resource, so every early return closes its channel.
     */
    internal fun handleBearerEvent(source: RealAndroidMeshBearerSession, event: RealMeshBearerEvent) {
        if (!bearerIsCurrent(source)) {
            if (event is RealMeshBearerEvent.PeerChannelReady) event.channel.close()
            return
        }
        val current = nowMs()
        if (!localIdentityIsCurrent(current)) {
            // Teardown is launched because this function cannot suspend; expireLocalAuthorization
            // re-checks expiry itself.
            scope.launch { expireLocalAuthorization() }
            // A ready channel is closed here, since nothing else will own it.
            if (event is RealMeshBearerEvent.PeerChannelReady) event.channel.close()
            return
        }
        when (event) {
            is RealMeshBearerEvent.PeerDiscovered -> scope.launch {
                // Re-checked inside the coroutine because the bearer may have been replaced, or
                // the beacon may have expired, since the event was collected.
                if (!bearerIsCurrent(source) || event.peer.beacon.expiresAtMs <= nowMs()) return@launch
                // Peer capacity is the sum of both maps, so a handle that has a running job and a
                // link counts twice. A handle already present in either map is let through even at
                // the limit of 64.
                if (!peerJobs.containsKey(event.peer.handle) &&
                    !authenticatedLinks.containsKey(event.peer.handle) &&
                    peerJobs.size + authenticatedLinks.size >= MAX_ACTIVE_MESH_PEERS
                ) return@launch
                // Failures other than cancellation schedule a bounded retry, and only while this
                // bearer is still current.
                source.openPeerChannel(event.peer.handle).onFailure { error ->
                    if (error is CancellationException) throw error
                    if (bearerIsCurrent(source)) schedulePeerRetry(source, event.peer)
                }
            }
            is RealMeshBearerEvent.PeerChannelReady -> {
                if (!bearerIsCurrent(source)) {
                    event.channel.close()
                    return
                }
                if (!peerJobs.containsKey(event.peer.handle) &&
                    !authenticatedLinks.containsKey(event.peer.handle) &&
                    peerJobs.size + authenticatedLinks.size >= MAX_ACTIVE_MESH_PEERS
                ) {
                    event.channel.close()
                    return
                }
                // A newer channel for the same handle replaces the older one: the old job is
                // cancelled and its finally block closes its channel.
                peerJobs.remove(event.peer.handle)?.cancel()
                peerJobs[event.peer.handle] = scope.launch {
                    try {
                        handlePeerChannel(source, event.peer, event.channel)
                    } finally {
                        // Remove only this job; a newer channel for the same
                        // peer may have replaced it.
                        peerJobs.remove(event.peer.handle, coroutineContext[Job])
                    }
                }
            }
            is RealMeshBearerEvent.PeerLost -> if (bearerIsCurrent(source)) removePeer(event.handle)
            is RealMeshBearerEvent.Fault -> terminalMeshBearerFaultCode(event)?.let { code ->
                scope.launch { if (bearerIsCurrent(source)) mutableSignals.emit(MeshLinkSignal.LinkFault(code)) }
            }
        }
    }

    companion object {
        /**
         * Upper bound on the peer jobs and links counted together in handleBearerEvent.
         */
        private const val MAX_ACTIVE_MESH_PEERS = 64
        /**
         * Lease length of grants issued by this node as controller; it equals the 30 000 ms upper
         * bound that handleRemoteFloorGrant and localGrantIsAuthorized accept.
         */
        const val DEFAULT_FLOOR_TTL_MS: Long = 30_000
    }

    // The peer's hello, key confirmation and traffic all arrive on channel.incoming; returns when
    // the channel's incoming flow ends.
    private suspend fun authenticateOverChannel(
        source: RealAndroidMeshBearerSession,
        discovered: DiscoveredMeshBearerPeer,
        channel: RealMeshDuplexChannel,
        pendingLocalHello: PendingMeshSessionHello,
        onAuthenticated: (AuthenticatedPeerLink) -> Unit,
        onStaged: (StagedAuthenticatedPeer) -> Unit,
    ) {
        // The ObjectRef holders are out-parameters that PeerChannelHandshake fills as the
        // handshake progresses; channelPending starts with the local hello already sent.
        val link = Ref.ObjectRef<AuthenticatedPeerLink?>()
        val staged = Ref.ObjectRef<StagedAuthenticatedPeer?>()
        val channelPending = Ref.ObjectRef<PendingMeshSessionHello?>().apply { element = pendingLocalHello }
        try {
            // coroutineScope makes the handshake's child coroutines finish, or be cancelled,
            // before this function returns.
            coroutineScope {
                PeerChannelHandshake(channel, this@ProductionAndroidMeshLinkSession, source, link, staged, discovered, pendingLocalHello, channelPending)(this)
            }
        } finally {
            // Both callbacks run even on failure or cancellation, so handlePeerChannel always
            // learns of the staged peer and the link it has to close or detach.
            staged.element?.let(onStaged)
            link.element?.let(onAuthenticated)
        }
    }

    /**
     * A peer that has authenticated but is not yet a link; closing it wipes its link cipher and
     * the hello copies.
     */
    internal class StagedAuthenticatedPeer(
        val peerHello: MeshSessionHello,
        val authenticated: MeshAuthenticatedPeerSession,
    ) : AutoCloseable {
        override fun close() {
            authenticated.linkCipher.close()
            peerHello.clearCopies()
        }
    }

    /**
     * Taken under the same lock that installs and clears bearer, so the answer matches a
     * consistent pair of closed and bearer.
     */
    internal fun bearerIsCurrent(expected: RealAndroidMeshBearerSession): Boolean =
        synchronized(bearerLifecycleLock) {
            !closed.get() && bearer === expected
        }

    /**
     * Sends the local hello first and then runs authentication and traffic until the channel's
     * incoming flow ends. On every exit the link is detached and the staged peer, hello bytes,
     * pending hello and channel are released, so a link lives only as long as its channel.
     */
    private suspend fun handlePeerChannel(
        source: RealAndroidMeshBearerSession,
        discovered: DiscoveredMeshBearerPeer,
        channel: RealMeshDuplexChannel,
    ) {
        var authLink: AuthenticatedPeerLink? = null
        var staged: StagedAuthenticatedPeer? = null
        var hello: PendingMeshSessionHello? = null
        var helloBytes: ByteArray? = null

        try {
            // Refuse channels from a bearer that is no longer current.
            check(bearerIsCurrent(source)) { "MESH_BEARER_SESSION_STALE" }
            // The signing identity must still be current before a hello is presented.
            checkIdentityCurrent()

            // A fresh hello is created for each channel, stamped with the current time.
            val pending = handshake.createHello(identity, nowMs()).getOrThrow()
            hello = pending
            val encoded = MeshSessionHelloCodec.encode(pending.hello)
            helloBytes = encoded
            channel.send(encoded).getOrThrow()
            coroutineScope {
                authenticateOverChannel(
                    source = source,
                    discovered = discovered,
                    channel = channel,
                    pendingLocalHello = pending,
                    onAuthenticated = { link -> authLink = link },
                    onStaged = { link -> staged = link },
                )
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            // Other failures end this channel quietly; a still-current bearer retries the peer.
            authLink?.let { detachPeer(discovered.handle, it) }
            if (bearerIsCurrent(source)) {
                schedulePeerRetry(source, discovered)
            }
        } finally {
            // Detach removes only this exact link, so when the catch block has already detached
            // it, this second call finds nothing to remove and returns.
            authLink?.let { detachPeer(discovered.handle, it) }
            staged?.close()
            // The encoded hello is zeroed before the pending hello itself is closed.
            helloBytes?.fill(0)
            hello?.close()
            channel.close()
        }
    }

    /**
     * Promotes an authenticated link to accepted, which makes it eligible for broadcasts,
     * controller election and routes. The link is found by node id (the first match in map order),
     * must carry exactly the given advertisement, a current peer session and a cached identity,
     * and must still be the mapped link for its handle.
     */
    override suspend fun acceptAuthenticatedPeer(advertisement: MeshPeerAdvertisement): Result<Unit> =
        runCatching {
            checkIdentityCurrent()
            val link = authenticatedLinks.values.firstOrNull {
                it.peerHello.nodeId == advertisement.peerId
            } ?: throw IllegalStateException("MESH_ACCEPTED_PEER_NOT_CONNECTED")
            if (link.advertisement != advertisement) {
                throw IllegalStateException("MESH_ACCEPTED_PEER_BINDING_INVALID")
            }
            if (!link.authenticated.peer.isCurrent(nowMs())) {
                throw IllegalStateException("MESH_ACCEPTED_PEER_EXPIRED")
            }
            if (!identities.containsKey(link.peerHello.credentialFingerprint)) {
                throw IllegalStateException("MESH_ACCEPTED_PEER_IDENTITY_NOT_CACHED")
            }
            synchronized(topologyLock) {
                if (authenticatedLinks[link.discovered.handle] !== link) {
                    throw IllegalStateException("MESH_ACCEPTED_PEER_TOPOLOGY_STALE")
                }
                // The epoch advances only on the first acceptance, so a repeated accept of the
                // same link does not invalidate route refreshes.
                if (link.accepted.compareAndSet(false, true)) {
                    topologyEpoch.advanceMeshEpoch()
                }
            }
            // After the commit, announce and refresh best-effort; their failures are ignored.
            runMeshPostCommitBestEffort(
                { announceIdentity() },
                { refreshRoute() },
                { _ -> }
            )
        }

    /**
     * Holds emergencySendMutex for the whole call. Only group channels whose talkgroup the local
     * credential allows can be selected. The new cipher is built and checked outside the session
     * mutex and swapped in under it, and the swap is refused during a live call. The return is the
     * refreshed route, or null when there are no accepted links or the refresh produced none.
     */
    override suspend fun selectChannel(channel: MeshChannel): Result<MeshRouteAdvertisement?> {
        emergencySendMutex.withLock {
        return runCatching {
            check(!closed.get()) { "MESH_BEARER_CLOSED" }
            checkIdentityCurrent()
            check(channel.callType == CommunicationCallType.GROUP) {
                "MESH_DIRECT_ONLY_GROUP_CALLS_AVAILABLE"
            }
            val localTalkgroupId = checkNotNull(channel.destinationTalkgroupId)
            check(localTalkgroupId in identity.allowedTalkgroupIds) {
                "MESH_LOCAL_TALKGROUP_NOT_AUTHORIZED"
            }
            // Key material must match network, channel, call type, talkgroup and destination radio
            // exactly and must not yet be expired; otherwise the selection fails before any state
            // changes.
            val material = groupKeyProvider.open(channel, identity).getOrThrow()
            val replacement = try {
                // This local val shadows the session's coroutine scope within the try block.
                val scope = material.scope
                check(
                    scope.networkId == identity.networkId &&
                        scope.channelId == channel.id &&
                        scope.callType == channel.callType &&
                        scope.destinationTalkgroupId == localTalkgroupId &&
                        scope.destinationRadioId == channel.destinationRadioId &&
                        scope.expiresAtMs > nowMs(),
                ) { "MESH_GROUP_KEY_SCOPE_MISMATCH" }
                MemoryOnlyMeshGroupCipher(material)
            } finally {
                // The material is closed whether or not the cipher was built.
                material.close()
            }
            // The replacement is closed here unless it was installed as the session cipher.
            var replacementOwned = true
            try {
                mutex.withLock {
                    check(!closed.get() && localIdentityIsCurrent(nowMs())) { "MESH_CHANNEL_SELECTION_STALE" }
                    check(activeTransmission == null && activeInboundCall == null) {
                        "MESH_CHANNEL_CHANGE_DURING_LIVE_CALL"
                    }
                    val previousCipher = groupCipher
                    // The old cipher is closed under the mutex, so senders checking
                    // groupCipherIsCurrent see either the old cipher still installed or the new
                    // one.
                    previousCipher?.close()
                    groupCipher = replacement
                    selectedChannel = channel
                    // The epoch bump invalidates every route, send and refresh context built for
                    // the previous channel. activeRoute is not cleared, but its epoch no longer
                    // matches, so requestFloor answers NO_ROUTE until a refresh installs a new
                    // route.
                    routeEpoch = incrementEpoch(routeEpoch)
                    synchronized(controllerLock) {
                        controllerFloor = null
                    }
                    // Floor state belongs to the previous channel and is dropped with it.
                    observedFloorGrants.clear()
                    replacementOwned = false
                }
                // Arms expiry for the new cipher, cancelling the job of the previous one.
                scheduleGroupKeyExpiry(replacement)
                startRouteRefresh()
                if (acceptedLinks().isEmpty()) {
                    null
                } else {
                    var advertisement: MeshRouteAdvertisement? = null
                    runMeshPostCommitBestEffort(
                        { announceIdentity() },
                        { advertisement = refreshRoute() },
                        { _ -> },
                    )
                    advertisement
                }
            } finally {
                if (replacementOwned) replacement.close()
            }
        }
        }
    }

    // Checks the permit and the route, then either decides locally when this node is the
    // controller or sends the request over the mesh and waits for the controller's decision.
    // Failures turn into a POLICY denial once the permit has been revoked.
    override suspend fun requestFloor(
            request: MeshFloorRequest,
            permit: PttOperationPermit
    ): Result<MeshFloorDecision> =
            runCatching {
                // Validates the permit, identity, route and request binding, then elects a
                // controller. If that is this node, it decides locally and broadcasts the grant.
                // Otherwise it sends FLOOR_REQUEST and waits up to 2 500 ms for the remote
                // decision. A missing or mismatched route is an answer (Denied NO_ROUTE), not a
                // failure, while a request that does not match the channel or local radio throws.
                check(permit.active.value) { "MESH_FLOOR_REQUEST_REVOKED" }
                checkIdentityCurrent()
                val now = nowMs()
                val context =
                        mutex.withLock {
                            val channel = selectedChannel
                            val route = activeRoute
                            // Example: a route whose expiresAt is at or before now, or one built
                            // under an earlier routeEpoch before a channel switch, yields null
                            // here and the call returns Denied(NO_ROUTE).
                            if (channel == null ||
                                    route == null ||
                                    route.routeId != request.routeId ||
                                    route.channelId != channel.id ||
                                    route.routeEpoch != routeEpoch ||
                                    route.expiresAt.toEpochMilli() <= now
                            ) {
                                null
                            } else {
                                FloorRequestSendContext(
                                        channel,
                                        route,
                                        routeEpoch,
                                        permit
                                )
                            }
                        }
                        ?: run {
                            return@runCatching MeshFloorDecision.Denied(
                                    MeshFloorDenyReason.NO_ROUTE
                            )
                        }
                val channel = context.channel
                check(
                        request.channelId == channel.id &&
                                request.sourceRadioId == identity.radioId &&
                                request.callType == channel.callType &&
                                request.destinationTalkgroupId ==
                                        channel.destinationTalkgroupId &&
                                request.destinationRadioId == channel.destinationRadioId
                ) { "MESH_FLOOR_REQUEST_CHANNEL_BINDING_INVALID" }
                check(floorRequestContextIsCurrent(context, nowMs())) {
                    "MESH_FLOOR_REQUEST_ROUTE_STALE"
                }
                if (acceptedLinks().isEmpty()) {
                    return@runCatching MeshFloorDecision.Denied(MeshFloorDenyReason.NO_ROUTE)
                }
                // The controller is the reachable, authorized identity with the lowest node id,
                // which may be this node.
                val controller =
                        controllerIdentity(channel)
                                ?: return@runCatching MeshFloorDecision.Denied(
                                        MeshFloorDenyReason.NO_ROUTE
                                )
                // The fresh call id names the whole call and keys both the pending entry and the
                // grant.
                val callId = newOpaqueId("call")

                if (controller.nodeId == identity.nodeId) {
                    check(floorRequestContextIsCurrent(context, nowMs())) {
                        "MESH_FLOOR_REQUEST_ROUTE_STALE"
                    }
                    val decision =
                            controllerDecision(
                                    callId,
                                    request,
                                    identity.nodeId,
                                    identity.credentialFingerprint
                            )
                    // A locally issued grant is already stored as the controller floor and
                    // observed grant; if its broadcast fails, both are rolled back before the
                    // failure propagates.
                    if (decision is MeshFloorDecision.Granted) {
                        val grant = decision.grant
                        sendFloorGrantFrame(
                                grant,
                                channel,
                                context.route.expiresAt.toEpochMilli()
                            ) { floorRequestContextIsCurrent(context, nowMs()) }
                                .onFailure {
                                    observedFloorGrants.remove(grant.callId)
                                    synchronized(controllerLock) {
                                        if (controllerFloor?.callId == grant.callId) {
                                            controllerFloor = null
                                        }
                                    }
                                }
                                .getOrThrow()
                    }
                    return@runCatching decision
                }

                val result = CompletableDeferred<MeshFloorDecision>()
                val pending =
                        PendingFloorRequest(
                                request,
                                controller.nodeId,
                                controller.credentialFingerprint,
                                result
                        )
                // At most 64 requests may wait at once, and a call id already waiting is refused
                // instead of being overwritten.
                synchronized(pendingFloorLock) {
                    check(pendingFloor.size < 64) {
                        "MESH_PENDING_FLOOR_CAPACITY_EXHAUSTED"
                    }
                    check(pendingFloor.putIfAbsent(callId, pending) == null) {
                        "MESH_PENDING_FLOOR_CALL_COLLISION"
                    }
                }
                try {
                    // The request lives 15 s, capped by the route's expiry, and is sent only while
                    // the request context stays current.
                    sendNewFrame(
                                    LiveMeshWireType.FLOOR_REQUEST,
                                    callId,
                                    channel,
                                    EMPTY_ADAPTER_BYTES,
                                    lifetimeMs = 15_000L,
                                    authorizationValidUntilMs = context.route.expiresAt.toEpochMilli()
                            ) { floorRequestContextIsCurrent(context, nowMs()) }
                            .getOrThrow()
                    val decision =
                            withTimeout(2_500L) {
                                result.await()
                            }
                                    .let { value ->
                                        if (floorRequestContextIsCurrent(context, nowMs())) value
                                        else if (!permit.active.value) {
                                            MeshFloorDecision.Denied(
                                                    MeshFloorDenyReason.POLICY
                                            )
                                        } else {
                                            MeshFloorDecision.Denied(
                                                    MeshFloorDenyReason.NO_ROUTE
                                            )
                                        }
                                    }
                    return@runCatching decision
                } finally {
                    // The entry is removed on every exit, so a late grant or deny for this call id
                    // finds nothing to complete.
                    pendingFloor.remove(callId)
                }
            }
                    .recoverCatching { error ->
                        if (permit.active.value) throw error
                        MeshFloorDecision.Denied(MeshFloorDenyReason.POLICY)
                    }

    // Controller-side floor decision: checks the holder and the selected channel, records a
    // floor grant and stores the controller floor.
    private fun controllerDecision(
        callId: String,
        request: MeshFloorRequest,
        holderNodeId: String,
        holderCredentialFingerprint: String,
    ): MeshFloorDecision =
        synchronized(controllerLock) {
            val currentNow = nowMs()
            // Runs under controllerLock, so two decisions for the same channel cannot both pass
            // the busy check.
            val channel = selectedChannel ?: return MeshFloorDecision.Denied(MeshFloorDenyReason.NO_ROUTE)
            // The holder must be the local identity or the peer of an accepted link, and must
            // still be current.
            val holderIdentity = reachableIdentityByFingerprint(holderCredentialFingerprint)
                ?: return MeshFloorDecision.Denied(MeshFloorDenyReason.NOT_MEMBER)
            val controller = controllerIdentity(channel) ?: return MeshFloorDecision.Denied(MeshFloorDenyReason.NO_ROUTE)
            // Only the elected controller grants, and only to a holder whose cached node id and
            // radio id match the request and who is authorized for the channel.
            if (controller.nodeId != identity.nodeId ||
                holderIdentity.nodeId != holderNodeId ||
                holderIdentity.radioId != request.sourceRadioId ||
                !holderIdentity.isAuthorizedFor(channel, currentNow)
            ) {
                return MeshFloorDecision.Denied(MeshFloorDenyReason.NOT_MEMBER)
            }
            val activeFloor = controllerFloor
            // Example: a floor for call A lasting until now+10 000 turns a request for call B into
            // BUSY, while a repeated request for A is granted again with a fresh 30 000 ms lease;
            // an expired floor never blocks.
            if (activeFloor != null &&
                activeFloor.expiresAtMs > currentNow &&
                activeFloor.callId != callId
            ) {
                return MeshFloorDecision.Denied(MeshFloorDenyReason.BUSY)
            }
            // addExact throws ArithmeticException on overflow instead of wrapping to a past lease.
            val expiresAtMs = Math.addExact(currentNow, DEFAULT_FLOOR_TTL_MS)
            // The grant returned by the registry, not the envelope built here, is what gets
            // stored, broadcast and returned.
            val grant =
                evidenceRegistry.recordFloorGrant(
                    MeshFloorGrantEnvelope(
                        callId = callId,
                        channelId = request.channelId,
                        sourceNodeId = holderNodeId,
                        sourceRadioId = request.sourceRadioId,
                        callType = request.callType,
                        destinationTalkgroupId = request.destinationTalkgroupId,
                        destinationRadioId = request.destinationRadioId,
                        controllerNodeId = identity.nodeId,
                        controllerCredentialFingerprint = identity.credentialFingerprint,
                        electionTerm = 1L,
                        leaseExpiresAt = Instant.ofEpochMilli(expiresAtMs),
                        authenticationEnvelopeId = "pending",
                    ),
                    evidenceId = "signed-floor-controller-${identity.nodeId}-$callId",
                )
            controllerFloor =
                ControllerFloor(
                    callId = grant.callId,
                    holderNodeId = holderNodeId,
                    holderRadioId = request.sourceRadioId,
                    channelId = grant.channelId,
                    expiresAtMs = expiresAtMs,
                )
            // When the observed-grant cache already holds 256 unexpired other grants, the new
            // floor is rolled back and the request is refused as BUSY.
            if (!rememberObservedGrant(grant, currentNow)) {
                controllerFloor = null
                return MeshFloorDecision.Denied(MeshFloorDenyReason.BUSY)
            }
            MeshFloorDecision.Granted(grant)
        }

    /**
     * The floor this node currently leases as controller; a FLOOR_RELEASE must match the call,
     * holder node, holder radio and channel to clear it.
     */
    private data class ControllerFloor(
        val callId: String,
        val holderNodeId: String,
        val holderRadioId: Int,
        val channelId: String,
        val expiresAtMs: Long,
    )

    /**
     * Starts local transmission for a grant this node holds. It claims the call slot, announces
     * VOICE_START with the encoded grant, then streams each captured audio frame as an encrypted
     * VOICE_PACKET. Every send re-checks that this transmission still owns the slot and that its
     * grant is still authorized, so stopLiveVoice or a lost controller ends the stream at the next
     * frame.
     */
    override suspend fun startLiveVoice(
        grant: MeshFloorGrantEnvelope,
        permit: PttOperationPermit,
    ): Result<Unit> = runCatching {
        val channel = checkNotNull(selectedChannel) { "MESH_LIVE_VOICE_CHANNEL_MISSING" }
        val cipher = checkNotNull(groupCipher) { "MESH_LIVE_VOICE_E2E_KEY_MISSING" }
        /**
         * The grant must be exactly the one this node observed (issued locally or verified from a
         * FLOOR_GRANT), within its lease and still backed by the elected controller.
         */
        check(localGrantIsAuthorized(grant, channel, permit, nowMs())) {
            "MESH_LIVE_VOICE_GRANT_INVALID"
        }
        val transmission = ActiveMeshTransmission(grant, permit)
        mutex.withLock {
            // Checked and set under the session mutex, so an inbound VOICE_START cannot take the
            // slot at the same moment.
            check(activeTransmission == null && activeInboundCall == null) {
                "MESH_LIVE_VOICE_ALREADY_ACTIVE"
            }
            activeTransmission = transmission
        }
        try {
            val encodedGrant = encodeFloorGrant(grant)
            try {
                transmitSendMutex.withLock {
                    check(transmissionIsAuthorized(transmission, channel, nowMs())) {
                        "MESH_LIVE_VOICE_PERMIT_REVOKED"
                    }
                    // VOICE_START lives 5 s; the encoded grant inside it is what receivers compare
                    // with their observed grant in handleVoiceStart.
                    sendNewFrame(
                        LiveMeshWireType.VOICE_START,
                        grant.callId,
                        channel,
                        encodedGrant,
                        5000L,
                    ) { transmissionIsAuthorized(transmission, channel, nowMs()) }.getOrThrow()
                }
            } finally {
                encodedGrant.fill(0)
            }

            val callId = grant.callId
            // Each captured audio frame is encrypted and sent as a voice packet.
            audio.startTransmit(permit) { frame ->
                runCatching {
                    transmitSendMutex.withLock {
                        check(transmissionIsAuthorized(transmission, channel, nowMs())) {
                            "MESH_LIVE_VOICE_PERMIT_REVOKED"
                        }
                        // The cipher was captured at start, but sendNewFrame still requires it to
                        // be the installed group cipher, so a replaced or expired key stops the
                        // stream.
                        val payload = cipher.encrypt(
                            callId = callId,
                            sourceNodeId = identity.nodeId,
                            sourceRadioId = identity.radioId,
                            plaintext = frame,
                            nowMs = nowMs(),
                        ).getOrThrow()
                        val encodedPayload = encodeGroupPayload(payload)
                        try {
                            // The cipher's sequence is used so the frame sequence follows the
                            // encrypted payload; packets live 2 s.
                            sendNewFrame(
                                type = LiveMeshWireType.VOICE_PACKET,
                                callId = callId,
                                channel = channel,
                                payload = encodedPayload,
                                lifetimeMs = 2000L,
                                sequenceOverride = payload.sequence,
                            ) { transmissionIsAuthorized(transmission, channel, nowMs()) }.getOrThrow()
                        } finally {
                            encodedPayload.fill(0)
                            payload.nonce.fill(0)
                            payload.ciphertextAndTag.fill(0)
                        }
                    }
                }.onFailure {
                    // The stop runs in a separate coroutine, so the failing frame callback returns
                    // without waiting for it.
                    scope.launch { stopLiveVoice(grant.callId) }
                }
            }.getOrThrow()
        } catch (error: Throwable) {
            // The stop's own result is not inspected; the original start error is what propagates.
            stopLiveVoice(grant.callId)
            throw error
        }
        permitRevocationJob?.cancel()
        /**
         * Any earlier revocation watcher or lease job is cancelled first, so only one of each
         * exists for the active grant.
         */
        permitRevocationJob = scope.launch {
            LiveVoiceGrantRelease(permit, this@ProductionAndroidMeshLinkSession, grant)(this)
        }
        transmitLeaseJob?.cancel()
        transmitLeaseJob = scope.launch { releaseGrantAfterLease(grant) }
    }

    /**
     * Ends local transmission only when the active transmission carries this call id; any other id
     * is a silent success. Clearing the slot first makes every in-flight frame send fail its
     * authorization check. The floor itself stays held until releaseFloor.
     */
    override suspend fun stopLiveVoice(callId: String): Result<Unit> = runCatching {
        val transmission = mutex.withLock {
            val active = activeTransmission ?: return@withLock null
            if (active.grant.callId != callId) return@withLock null
            // Clear the active transmission while the session mutex is still held.
            activeTransmission = null
            active
        } ?: return@runCatching
        // Cancel the helper jobs, but never the job running this call.
        coroutineContext[Job].let { current ->
            permitRevocationJob.let { job -> if (job !== current) job?.cancel() }
            transmitLeaseJob.let { job -> if (job !== current) job?.cancel() }
        }
        permitRevocationJob = null
        transmitLeaseJob = null
        transmitSendMutex.withLock {
            audio.stopTransmit().getOrThrow()
            val selected = selectedChannel
            // VOICE_END is sent only while the grant's channel is still selected; after a channel
            // change only audio is stopped.
            if (selected != null && selected.id == transmission.grant.channelId) {
                sendNewFrame(
                    type = LiveMeshWireType.VOICE_END,
                    callId = callId,
                    channel = selected,
                    payload = EMPTY_ADAPTER_BYTES,
                    lifetimeMs = 5000L
                ).getOrThrow()
            }
        }
    }

    /**
     * Sends FLOOR_RELEASE for a grant this node holds as source; unknown grants and grants held by
     * others are a silent success. If the send fails, the exception propagates and the grant stays
     * cached.
     */
    override suspend fun releaseFloor(callId: String): Result<Unit> = runCatching {
        val grant = observedFloorGrants[callId] ?: return Result.success(Unit)
        if (grant.sourceNodeId != identity.nodeId ||
            grant.sourceRadioId != identity.radioId
        ) {
            return Result.success(Unit)
        }
        selectedChannel?.takeIf { it.id == grant.channelId }?.let { channel ->
            sendNewFrame(
                type = LiveMeshWireType.FLOOR_RELEASE,
                callId = callId,
                channel = channel,
                payload = EMPTY_ADAPTER_BYTES,
                lifetimeMs = 15000L
            ).getOrThrow()
        }
        // Removal is conditional on the same grant, so a newer grant stored under this call id
        // meanwhile survives.
        observedFloorGrants.remove(callId, grant)
        synchronized(controllerLock) {
            // When this node is also the controller of the floor, its lease ends here without
            // waiting for its own release frame.
            if (controllerFloor?.callId == callId) controllerFloor = null
        }
    }

    override suspend fun stopLiveReceive(callId: String): Result<Unit> = runCatching {
        // The call id is checked again after stopReceive suspends, because the slot may have
        // changed in the meantime.
        if (activeInboundCall?.callId == callId) {
            inboundLeaseJob?.cancel()
            inboundLeaseJob = null
            audio.stopReceive(callId).getOrThrow()
            if (activeInboundCall?.callId == callId) {
                activeInboundCall = null
            }
        }
    }

    /**
     * Holds emergencySendMutex so a channel switch cannot happen mid-send. Channel, matching
     * route, current cipher and route epoch are captured under the session mutex; the event is
     * encoded, encrypted under the group key with a fresh message id as the call id, and sent with
     * a lifetime of 15 s capped by the route's expiry.
     */
    override suspend fun sendEmergency(
        event: EmergencyEvent,
        routeId: String
    ): Result<Unit> = emergencySendMutex.withLock { runCatching {
        checkIdentityCurrent()
        val now = nowMs()
        val context = mutex.withLock {
            val channel = selectedChannel
                ?: throw IllegalStateException("MESH_EMERGENCY_CHANNEL_MISSING")
            val route = activeRoute?.takeIf {
                it.routeId == routeId &&
                    it.channelId == channel.id &&
                    it.expiresAt.toEpochMilli() > now
            } ?: throw IllegalStateException("MESH_EMERGENCY_ROUTE_INVALID")
            val cipher = groupCipher?.takeIf {
                groupCipherIsCurrent(it, channel, now)
            } ?: throw IllegalStateException("MESH_EMERGENCY_E2E_KEY_MISSING")
            EmergencySendContext(
                channel = channel,
                route = route,
                cipher = cipher,
                routeEpoch = routeEpoch
            )
        }
        // The event must be a group emergency for the channel's talkgroup and inside the age
        // window measured against now.
        check(emergencyMatchesChannel(event, context.channel, now)) {
            "MESH_EMERGENCY_EVENT_INVALID"
        }
        val plaintext = MeshEmergencyWireCodec.encode(event).getOrThrow()
        val messageId = newOpaqueId("emergency")
        try {
            val encrypted = context.cipher.encrypt(
                callId = messageId,
                sourceNodeId = identity.nodeId,
                sourceRadioId = identity.radioId,
                plaintext = plaintext,
                nowMs = now
            ).getOrThrow()
            val payload = encodeGroupPayload(encrypted)
            try {
                sendNewFrame(
                    type = LiveMeshWireType.EMERGENCY,
                    callId = messageId,
                    channel = context.channel,
                    payload = payload,
                    lifetimeMs = 15_000L,
                    authorizationValidUntilMs = context.route.expiresAt.toEpochMilli(),
                    authorizationCheck = { emergencyContextIsCurrent(context, nowMs()) }
                ).getOrThrow()
                // Checked again after the broadcast: a route or key change during sending reports
                // failure even though some links may already have received the frame.
                check(emergencyContextIsCurrent(context, nowMs())) {
                    "MESH_EMERGENCY_SEND_STALE"
                }
            } finally {
                // Wipe the encoded frame and encrypted buffers whether or not the send succeeded.
                payload.fill(0)
                encrypted.nonce.fill(0)
                encrypted.ciphertextAndTag.fill(0)
            }
        } finally {
            plaintext.fill(0)
        }
    } }

    /**
     * Entry point for bytes received on an authenticated link. Frames from an unaccepted or
     * expired link are dropped silently. A link frame that fails to decode or decrypt throws a
     * bearer exception to the caller. Wire frames must come straight from the link's own peer and
     * pass the validator and authorization before dispatch.
     */
    internal suspend fun processEncryptedFrame(
        link: AuthenticatedPeerLink,
        encoded: ByteArray,
    ) {
        val current = nowMs()
        if (!localIdentityIsCurrent(current)) {
            // Expiry of the local identity tears down the whole session rather than just dropping
            // the frame.
            expireLocalAuthorization()
            return
        }
        if (!link.accepted.get() ||
            !link.authenticated.peer.isCurrent(current)
        ) return
        val linkFrame = decodeLinkFrame(encoded).getOrElse {
            throw RealMeshBearerException("MESH_BEARER_FRAME_INVALID")
        }
        val plaintext = try {
            link.authenticated.linkCipher.decrypt(linkFrame).getOrElse {
                throw RealMeshBearerException("MESH_LINK_AUTHENTICATION_FAILED")
            }
        } finally {
            // The link-layer nonce and ciphertext are wiped whether decryption succeeded or not.
            linkFrame.nonce.fill(0)
            linkFrame.ciphertextAndTag.fill(0)
        }
        try {
            val frame = LiveMeshWireCodec.decode(plaintext).getOrElse {
                throw RealMeshBearerException("MESH_WIRE_FRAME_REJECTED")
            }
            val original = frame.origin
            // Only frames sent directly by the authenticated peer itself are accepted on a link.
            if (original.initialHopLimit != 1 ||
                frame.path.size != 1 ||
                original.sourceNodeId != link.peerHello.nodeId ||
                original.credentialFingerprint !=
                link.peerHello.credentialFingerprint
            ) return
            when (
                val validated = validator.validate(
                    frame,
                    link.peerHello.nodeId,
                    nowMs(),
                )
            ) {
                is LiveMeshWireValidationResult.Rejected -> return
                is LiveMeshWireValidationResult.Accepted -> {
                    if (!frameIsAuthorized(validated.authenticated.frame)) return
                    // frameIsAuthorized already required the sender's fingerprint to be cached and
                    // reachable, so an announcement only refreshes an identity that is already
                    // known.
                    if (original.type == LiveMeshWireType.IDENTITY_ANNOUNCE) {
                        cacheAnnouncedIdentity(frame)
                    }
                    processAuthenticatedWire(validated.authenticated)
                }
            }
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * Failures at any step drop the announcement silently; the verified credential must match the
     * frame origin's node, radio and fingerprint, have the USER role and belong to this network.
     */
    private suspend fun cacheAnnouncedIdentity(frame: LiveMeshWireFrame) {
        val hello = MeshSessionHelloCodec.decode(frame.payload).getOrNull() ?: return
        val verified = handshake.authenticateIdentityAnnouncement(hello, nowMs()).getOrNull() ?: return
        if (verified.nodeId != frame.origin.sourceNodeId ||
            verified.radioId != frame.origin.sourceRadioId ||
            verified.credentialFingerprint != frame.origin.credentialFingerprint ||
            verified.nodeRole != MeshNodeRole.USER ||
            verified.networkId != identity.networkId
        ) return
        cacheIdentity(verified, hello)
    }

    /**
     * Returns false without caching when the local identity is not current, the credential is not
     * a current USER credential of this network, or the cache is full. Lock order elsewhere is
     * topologyLock, then identityLock; this method takes identityLock alone.
     */
    internal fun cacheIdentity(
        verified: VerifiedMeshPeerCredential,
        hello: MeshSessionHello,
    ): Boolean = synchronized(identityLock) {
        val current = nowMs()
        // The cache is full at 65 entries, counting the local one; a fingerprint already present
        // can still be replaced at that size.
        if (!localIdentityIsCurrent(current) ||
            verified.nodeRole != MeshNodeRole.USER ||
            verified.networkId != identity.networkId ||
            !verified.isCurrent(current) ||
            identities.size >= 65 &&
            !identities.containsKey(verified.credentialFingerprint)
        ) return@synchronized false
        val cached = LiveMeshVerifiedIdentity(
            networkId = verified.networkId,
            nodeId = verified.nodeId,
            radioId = verified.radioId,
            credentialFingerprint = verified.credentialFingerprint,
            nodeRole = verified.nodeRole,
            expiresAtMs = verified.expiresAtMs,
            revocationValidUntilMs = verified.revocationValidUntilMs,
            allowedTalkgroupIds = verified.allowedTalkgroupIds.toSet(),
            privateCallsAllowed = verified.privateCallsAllowed,
            publicKeySpkiDer = hello.devicePublicKeySpkiDer.copyOf(),
        )
        // Wipe the key material of any identity this entry replaces.
        identities.put(verified.credentialFingerprint, cached)?.publicKeySpkiDer?.fill(0)
        true
    }

    /**
     * Dispatches an authenticated frame by wire type. Every type except IDENTITY_ANNOUNCE needs a
     * current group selection. FLOOR_RELEASE and VOICE_END skip the channel match because their
     * handlers compare against stored floor and call state.
     */
    private suspend fun processAuthenticatedWire(authenticated: AuthenticatedLiveMeshWireFrame,) {
        val frame = authenticated.frame
        if (!localIdentityIsCurrent(nowMs())) {
            expireLocalAuthorization(); return
        }
        if (frame.origin.type != LiveMeshWireType.IDENTITY_ANNOUNCE &&
            !selectedGroupAuthorizationIsCurrent(nowMs())
        ) return
        val channel = selectedChannel
        when (frame.origin.type) {
            LiveMeshWireType.IDENTITY_ANNOUNCE -> Unit
            // Remote floor requests are answered only by the node that is currently the elected
            // controller for the selected channel.
            LiveMeshWireType.FLOOR_REQUEST -> if (channel != null &&
                frameMatchesChannel(frame, channel)
            ) {
                val controller = controllerIdentity(channel)
                if (controller?.credentialFingerprint == identity.credentialFingerprint) {
                    handleRemoteFloorRequest(frame, channel)
                }
            }

            LiveMeshWireType.FLOOR_GRANT -> if (channel != null) {
                handleRemoteFloorGrant(frame, channel)
            }
            LiveMeshWireType.FLOOR_DENY -> if (channel != null) {
                handleRemoteFloorDeny(frame, channel)
            }
            LiveMeshWireType.FLOOR_RELEASE -> handleRemoteFloorRelease(frame)
            LiveMeshWireType.VOICE_START -> if (channel != null &&
                frameMatchesChannel(frame, channel)
            ) {
                handleVoiceStart(frame, channel)
            }

            LiveMeshWireType.VOICE_PACKET -> if (channel != null &&
                frameMatchesChannel(frame, channel)
            ) {
                handleVoicePacket(frame)
            }

            LiveMeshWireType.VOICE_END -> handleVoiceEnd(frame)
            LiveMeshWireType.EMERGENCY -> if (channel != null &&
                frameMatchesChannel(frame, channel)
            ) {
                handleEmergency(frame, channel)
            }
        }
    }

    /**
     * Decrypts an emergency under the current group key using the frame's call id, which the
     * sender set to its message id. It checks the event against the channel relative to the
     * frame's timestamp, records evidence and emits EmergencyReceived; a missing cipher or any
     * decode failure drops the frame.
     */
    private suspend fun handleEmergency(frame: LiveMeshWireFrame, channel: MeshChannel) {
        val encoded = decodeGroupPayload(frame.payload).getOrNull() ?: return
        val groupPlaintext = groupCipher?.decrypt(
            callId = frame.origin.callId,
            sourceNodeId = frame.origin.sourceNodeId,
            sourceRadioId = frame.origin.sourceRadioId,
            payload = encoded,
            nowMs = nowMs(),
        )?.getOrNull()
        try {
            val groupEvent = groupPlaintext?.let { MeshEmergencyWireCodec.decode(it).getOrNull() } ?: return
            if (!emergencyMatchesFrame(groupEvent, frame, channel)) return
            val record = evidenceRegistry.recordEmergency(
                event = MeshInboundEmergency(
                    event = groupEvent,
                    callId = frame.origin.callId,
                    channelId = frame.origin.channelId,
                    sourceNodeId = frame.origin.sourceNodeId,
                    sourceRadioId = frame.origin.sourceRadioId,
                    callType = frame.origin.callType,
                    destinationTalkgroupId = frame.origin.destinationTalkgroupId,
                    destinationRadioId = frame.origin.destinationRadioId,
                    hopCount = frame.path.size,
                    expiresAt = Instant.ofEpochMilli(frame.origin.expiresAtMs),
                    authenticationEnvelopeId = "pending",
                ),
                evidenceId = "signed-emergency-${frame.origin.messageId}",
            )
            // The signal carries the registry's record, not the freshly built event.
            mutableSignals.emit(MeshLinkSignal.EmergencyReceived(record))
        } finally {
            // Wipe plaintext and ciphertext buffers on every exit path.
            groupPlaintext?.fill(0); encoded.nonce.fill(0); encoded.ciphertextAndTag.fill(0)
        }
    }

    /**
     * Answers a remote peer's floor request as controller. A grant is broadcast and rolled back if
     * the broadcast fails; any refusal is sent back as FLOOR_DENY carrying one reason byte.
     */
    private suspend fun handleRemoteFloorRequest(frame: LiveMeshWireFrame, channel: MeshChannel) {
        val requestPayload = MeshFloorRequest(
            channelId = channel.id,
            sourceRadioId = frame.origin.sourceRadioId,
            callType = frame.origin.callType,
            destinationTalkgroupId = frame.origin.destinationTalkgroupId,
            destinationRadioId = frame.origin.destinationRadioId,
            routeId = activeRoute?.routeId ?: "mesh-flood-route",
        )
        when (val decision = controllerDecision(
            callId = frame.origin.callId,
            request = requestPayload,
            holderNodeId = frame.origin.sourceNodeId,
            holderCredentialFingerprint = frame.origin.credentialFingerprint,
        )) {
            is MeshFloorDecision.Granted -> {
                val delivery = sendFloorGrantFrame(decision.grant, channel)
                if (delivery.isFailure) {
                    val grant = decision.grant
                    observedFloorGrants.remove(grant.callId)
                    synchronized(controllerLock) {
                        if (controllerFloor?.callId == grant.callId) {
                            controllerFloor = null
                        }
                    }
                }
            }
            else -> {
                // The reason travels as its enum ordinal and handleRemoteFloorDeny maps it back by
                // position, so both ends need the same MeshFloorDenyReason order; a non-Denied
                // decision is sent as BUSY.
                val reasonCode = ((decision as? MeshFloorDecision.Denied)?.reason ?: MeshFloorDenyReason.BUSY).ordinal.toByte()
                val payload = byteArrayOf(reasonCode)
                try {
                    sendNewFrame(
                        type = LiveMeshWireType.FLOOR_DENY,
                        callId = frame.origin.callId,
                        channel = channel,
                        payload = payload,
                        lifetimeMs = 15_000L,
                    )
                } finally {
                    payload.fill(0)
                }
            }
        }
    }

    /**
     * Accepts a grant only when the frame sender, the grant's controller and the currently elected
     * controller are one identity, and the granted device is reachable, authorized and matches the
     * grant's radio. Every node stores verified grants, including ones held by others, so a later
     * VOICE_START can be checked against them.
     */
    private fun handleRemoteFloorGrant(frame: LiveMeshWireFrame, channel: MeshChannel) {
        val current = nowMs()
        val grant = decodeFloorGrant(frame.payload) ?: return
        val actualController = controllerIdentity(channel) ?: return
        val grantedDevice = reachableIdentity(grant.sourceNodeId) ?: return
        if (!frameMatchesChannel(frame, channel) ||
            frame.origin.sourceNodeId != grant.controllerNodeId ||
            frame.origin.credentialFingerprint != grant.controllerCredentialFingerprint ||
            actualController.nodeId != grant.controllerNodeId ||
            actualController.credentialFingerprint != grant.controllerCredentialFingerprint ||
            grantedDevice.radioId != grant.sourceRadioId ||
            !grantedDevice.isAuthorizedFor(channel, current) ||
            !grantMatchesChannel(grant, channel) ||
            grant.callId != frame.origin.callId ||
            grant.electionTerm != 1L
        ) return
        // The lease must still be in the future and at most 30 s ahead.
        val grantExpiresAt = grant.leaseExpiresAt.toEpochMilli()
        // Example: at current 100 000 a lease ending at 130 000 is accepted, while 130 001 or 100
        // 000 is rejected.
        if (
            grantExpiresAt < 1L + current ||
            grantExpiresAt > 30_000L + current
        ) return
        val signedGrant = evidenceRegistry.recordFloorGrant(
            grant = grant,
            evidenceId = "signed-floor-grant-${frame.origin.messageId}",
        )
        if (!rememberObservedGrant(signedGrant, current)) return
        // A grant only completes a pending request sent from this node, and only when it comes
        // from the controller that request expected and matches the request's fields.
        val pending = pendingFloor[grant.callId] ?: return
        if (
            pending.expectedControllerNodeId == grant.controllerNodeId &&
            pending.expectedControllerCredentialFingerprint == grant.controllerCredentialFingerprint &&
            grantMatchesRequest(grant, pending.request)
        ) {
            pending.decision.complete(MeshFloorDecision.Granted(signedGrant))
        }
    }

    /**
     * Completes a waiting floor request with the controller's refusal; the sender must be both the
     * controller the request expected and the currently elected one.
     */
    private fun handleRemoteFloorDeny(frame: LiveMeshWireFrame, channel: MeshChannel) {
        val pending = pendingFloor[frame.origin.callId] ?: return
        val actualController = controllerIdentity(channel) ?: return
        if (
            frame.origin.sourceNodeId != pending.expectedControllerNodeId ||
            frame.origin.credentialFingerprint != pending.expectedControllerCredentialFingerprint
        ) return
        if (actualController.nodeId != frame.origin.sourceNodeId ||
            actualController.credentialFingerprint != frame.origin.credentialFingerprint
        ) return
        // Example: a single byte 2 selects the third reason; an empty payload, a longer payload or
        // an out-of-range value yields BUSY.
        val reason = frame.payload.singleOrNull()
            ?.let { MeshFloorDenyReason.entries.getOrNull(it.toInt()) }
            ?: MeshFloorDenyReason.BUSY
        pending.decision.complete(MeshFloorDecision.Denied(reason))
    }

    /**
     * Acts only on the node holding the matching controller floor: the release must come from the
     * holder's node and radio for the same call and channel. Other nodes ignore releases, and
     * their cached grants expire through pruning.
     */
    private suspend fun handleRemoteFloorRelease(frame: LiveMeshWireFrame) {
        val released = synchronized(controllerLock) {
            val current = controllerFloor
            val shouldRelease = current != null &&
                current.callId == frame.origin.callId &&
                current.holderNodeId == frame.origin.sourceNodeId &&
                current.holderRadioId == frame.origin.sourceRadioId &&
                current.channelId == frame.origin.channelId
            if (shouldRelease) controllerFloor = null
            shouldRelease
        }
        if (!released) return
        observedFloorGrants.remove(frame.origin.callId)
        val call = activeInboundCall
        if (call != null && call.callId == frame.origin.callId) {
            // A matching inbound call ends with the release's message id as evidence.
            finishInboundCall(call, evidenceId = "signed-floor-release-${frame.origin.messageId}")
        }
    }

  /**
   * Starts receiving only when the slot is free, a grant for this call was observed earlier, the
   * grant in the payload equals that observation on every wire field, the sender is the grant's
   * holder and the grant's controller is still elected.
   */
  private suspend fun handleVoiceStart(frame: LiveMeshWireFrame, channel: MeshChannel) {
    val now = nowMs()
    val grant = decodeFloorGrant(frame.payload) ?: return
    val observed = observedFloorGrants[frame.origin.callId] ?: return
    val controller = controllerIdentity(channel) ?: return
    if (activeInboundCall != null ||
      activeTransmission != null ||
      !sameGrantWireFields(grant, observed) ||
      frame.origin.sourceNodeId != grant.sourceNodeId ||
      frame.origin.sourceRadioId != grant.sourceRadioId ||
      !grantMatchesChannel(grant, channel) ||
      grant.callId != frame.origin.callId ||
      grant.controllerNodeId != controller.nodeId ||
      grant.controllerCredentialFingerprint != controller.credentialFingerprint ||
      grant.electionTerm != 1L ||
      grant.leaseExpiresAt.toEpochMilli() <= now
    ) {
      return
    }
    val inbound = evidenceRegistry.recordInboundCall(
      MeshInboundCall(
        callId = frame.origin.callId,
        channelId = channel.id,
        sourceNodeId = frame.origin.sourceNodeId,
        sourceRadioId = frame.origin.sourceRadioId,
        callType = frame.origin.callType,
        destinationTalkgroupId = frame.origin.destinationTalkgroupId,
        destinationRadioId = frame.origin.destinationRadioId,
        controllerNodeId = grant.controllerNodeId,
        electionTerm = grant.electionTerm,
        floorLeaseExpiresAt = grant.leaseExpiresAt,
        encryptedLiveVoice = true,
        authenticationEnvelopeId = "pending",
      ),
      "signed-voice-start-${frame.origin.messageId}",
    )
    // The slot is claimed under the session mutex, so a concurrent local start cannot also take it.
    val claimed = mutex.withLock {
      if (activeInboundCall != null || activeTransmission != null) return@withLock false
      activeInboundCall = inbound
      true
    }
    if (!claimed) return
    mutableSignals.emit(MeshLinkSignal.ReceiveStarted(inbound))
    // Frames reaching this point have a path of exactly one entry, so the hop count passed is 0,
    // which refreshRouteSerialized raises to 1.
    refreshRoute(observedHopCount = frame.path.size - 1)
    inboundLeaseJob?.cancel()
    // The previous lease watch is cancelled first, so only one watches the inbound floor lease.
    inboundLeaseJob = scope.launch { FloorLeaseExpiryWatch(inbound, this@ProductionAndroidMeshLinkSession)() }
  }

  /**
   * Plays a voice packet only for the active inbound call from its holder, while the lease runs
   * and the observed grant and its controller are unchanged. Decryption uses the inbound call id,
   * so packets encrypted for another call fail and are dropped.
   */
  private suspend fun handleVoicePacket(frame: LiveMeshWireFrame) {
    val inbound = activeInboundCall ?: return
    val now = nowMs()
    val observed = observedFloorGrants[inbound.callId] ?: return
    val selectedChannel = selectedChannel ?: return
    if (inbound.callId != frame.origin.callId ||
      inbound.sourceNodeId != frame.origin.sourceNodeId ||
      inbound.sourceRadioId != frame.origin.sourceRadioId ||
      inbound.floorLeaseExpiresAt.toEpochMilli() <= now ||
      observed.sourceNodeId != inbound.sourceNodeId ||
      observed.sourceRadioId != inbound.sourceRadioId ||
      observed.controllerNodeId != inbound.controllerNodeId ||
      observed.electionTerm != inbound.electionTerm ||
      !grantControllerIsCurrent(observed, selectedChannel, now)
    ) {
      return
    }
    val encryptedPayload = decodeGroupPayload(frame.payload).getOrNull() ?: return
    val audioFrame: ByteArray? = groupCipher
      ?.decrypt(
        callId = inbound.callId,
        sourceNodeId = frame.origin.sourceNodeId,
        sourceRadioId = frame.origin.sourceRadioId,
        payload = encryptedPayload,
        nowMs = now,
      )
      ?.getOrNull()
    try {
      // Only complete PCM frames are played.
      audioFrame?.takeIf { it.size == 640 }?.let { decoded ->
        audio.playPcmFrame(callId = inbound.callId, frame = decoded)
      }
    } finally {
      // Wipe decrypted audio and ciphertext from memory.
      audioFrame?.fill(0)
      encryptedPayload.nonce.fill(0)
      encryptedPayload.ciphertextAndTag.fill(0)
    }
  }

  /**
   * Ends the active inbound call when the frame comes from its source node and radio for the same
   * call id; anything else is ignored.
   */
  private suspend fun handleVoiceEnd(frame: LiveMeshWireFrame) {
    val inbound = activeInboundCall ?: return
    if (inbound.callId != frame.origin.callId ||
      inbound.sourceNodeId != frame.origin.sourceNodeId ||
      inbound.sourceRadioId != frame.origin.sourceRadioId
    ) {
      return
    }
    finishInboundCall(inbound, "signed-live-end-${frame.origin.messageId}")
  }

  /**
   * Clears the inbound slot, stops audio, forgets the call's grant, records the end and emits
   * ReceiveEnded. A call that is no longer the active one is ignored, so repeated ends are
   * harmless.
   */
  internal suspend fun finishInboundCall(call: MeshInboundCall, evidenceId: String) {
    if (activeInboundCall != call) return
    activeInboundCall = null
    // Don't cancel the lease job when it is the caller itself.
    if (inboundLeaseJob != coroutineContext[Job]) {
      inboundLeaseJob?.cancel()
    }
    inboundLeaseJob = null
    // The stopReceive result is not inspected; the call ends regardless.
    audio.stopReceive(call.callId)
    observedFloorGrants.remove(call.callId)
    val recorded = evidenceRegistry.recordReceiveEnd(
      callId = call.callId,
      channelId = call.channelId,
      jobCompletedAt = Instant.ofEpochMilli(nowMs() + 5000L),
      evidenceId = evidenceId,
    )
    mutableSignals.emit(MeshLinkSignal.ReceiveEnded(call.callId, call.channelId, recorded))
  }

    /**
     * Broadcasts a freshly signed hello so peers can cache this node's identity. Announcements
     * need no group key; without a selected channel the frame is addressed to a fixed ALL_CALL
     * control channel.
     */
    suspend fun announceIdentity() {
        val hello = handshake.createHello(identity, nowMs()).getOrThrow()
        val encodedHello = MeshSessionHelloCodec.encode(hello.hello)
        try {
            sendNewFrame(
                type = LiveMeshWireType.IDENTITY_ANNOUNCE,
                callId = newOpaqueId("identity"),
                channel = selectedChannel ?: MeshChannel("mesh-identity-control", CommunicationCallType.ALL_CALL),
                payload = encodedHello,
                lifetimeMs = 15_000L
            ).getOrThrow()
        } finally {
            // The encoded hello is transient; clear it once the frame has been sent.
            java.util.Arrays.fill(encodedHello, 0)
            hello.close()
        }
    }

    /**
     * Every outbound frame passes through here. Non-announcement frames need the channel to still
     * be selected and its group cipher current. The cipher is not used to encrypt the payload
     * here; callers pass payloads already encrypted, and the cipher only bounds expiry and
     * authorization. The frame is signed via this session and handed to broadcastWire with a
     * combined authorization check.
     */
    private suspend fun sendNewFrame(
        type: LiveMeshWireType,
        callId: String,
        channel: MeshChannel,
        payload: ByteArray,
        lifetimeMs: Long,
        sequenceOverride: Long? = null,
        authorizationValidUntilMs: Long = Long.MAX_VALUE,
        authorizationCheck: (() -> Boolean)? = null
    ): Result<Unit> = runCatching {
        checkIdentityCurrent()
        check(authorizationCheck == null || authorizationCheck()) { "MESH_FRAME_AUTHORIZATION_REVOKED" }
        val now = nowMs()
        val activeCipher = if (type == LiveMeshWireType.IDENTITY_ANNOUNCE) {
            null
        } else {
            check(selectedChannel == channel) {
                "MESH_FRAME_CHANNEL_STALE"
            }
            val cipher = groupCipher ?: error("MESH_GROUP_KEY_EXPIRED")
            check(groupCipherIsCurrent(cipher, channel, now)) { "MESH_GROUP_KEY_EXPIRED" }
            cipher
        }
        // Overflow saturates to Long.MAX_VALUE instead of failing, leaving the other bounds to
        // decide.
        val requestedExpiry = runCatching { java.lang.Math.addExact(now, lifetimeMs) }.getOrDefault(Long.MAX_VALUE)
        // Example: now 1 000, lifetime 15 000, route expiry 10 000 and identity valid until 1 000
        // 000 give a frame expiry of 10 000.
        val frameExpiry = minOf(
            requestedExpiry,
            localIdentityEffectiveValidUntilMs(),
            activeCipher?.scope?.expiresAtMs ?: Long.MAX_VALUE,
            authorizationValidUntilMs
        )
        check(frameExpiry > now) { "MESH_FRAME_AUTHORIZATION_EXPIRED" }
        // The snapshot records the route epoch and cipher, so a channel switch or route removal
        // during broadcast fails the remaining sends.
        val sendContext = FrameSendContext(
            type = type,
            channel = channel,
            cipher = activeCipher,
            routeEpoch = routeEpoch,
            validUntilMs = frameExpiry
        )
        val stillAuthorized: () -> Boolean = {
            frameSendContextIsCurrent(sendContext, nowMs()) && (authorizationCheck?.invoke() ?: true)
        }
        check(stillAuthorized()) { "MESH_FRAME_AUTHORIZATION_REVOKED" }
        val sequence = sequenceOverride ?: messageSequence.getAndIncrement()
        val frame = LiveMeshWireFrameFactory.originate(
            identity = this,
            origin = LiveMeshWireOrigin(
                protocolVersion = 1,
                networkId = identity.networkId,
                messageId = newOpaqueId("message"),
                callId = callId,
                sourceNodeId = identity.nodeId,
                sourceRadioId = identity.radioId,
                callType = channel.callType,
                destinationTalkgroupId = channel.destinationTalkgroupId,
                destinationRadioId = channel.destinationRadioId,
                channelId = channel.id,
                type = type,
                sequence = sequence,
                timestampMs = now,
                expiresAtMs = frameExpiry,
                initialHopLimit = request.maxHopLimit,
                routeEpoch = sendContext.routeEpoch,
                payloadSha256 = adapterSha256(payload),
                credentialFingerprint = identity.credentialFingerprint
            ),
            payload = payload
        ).getOrThrow()
        broadcastWire(frame, authorizationCheck = stillAuthorized)
    }

    // Broadcast fails closed when no link actually accepts a current frame.
    private suspend fun broadcastWire(
        frame: LiveMeshWireFrame,
        excludedHandle: String? = null,
        authorizationCheck: (() -> Boolean)? = null
    ) {
        val encoded = LiveMeshWireCodec.encode(frame)
        try {
            var sent = 0
            acceptedLinks()
                .filterNot { it.discovered.handle == excludedHandle }
                .forEach { link ->
                    authorizationCheck?.let { check ->
                        if (!check()) throw IllegalStateException("MESH_FRAME_AUTHORIZATION_REVOKED")
                    }
                    val sealed = link.authenticated.linkCipher.encrypt(encoded).getOrNull() ?: return@forEach
                    try {
                        val physicalFrame = encodeLinkFrame(sealed)
                        try {
                            authorizationCheck?.let { check ->
                                if (!check()) throw IllegalStateException("MESH_FRAME_AUTHORIZATION_REVOKED")
                            }
                            // Authorization is checked before and after each send, so revocation
                            // during a send stops the broadcast at the next link.
                            if (link.channel.send(physicalFrame).isSuccess) {
                                authorizationCheck?.let { check ->
                                    if (!check()) throw IllegalStateException("MESH_FRAME_AUTHORIZATION_REVOKED")
                                }
                                sent += 1
                            }
                        } finally {
                            physicalFrame.fill(0)
                        }
                    } finally {
                        sealed.nonce.fill(0)
                        sealed.ciphertextAndTag.fill(0)
                    }
                }
            requireAuthenticatedMeshWrite(sent)
        } finally {
            encoded.fill(0)
        }
    }

    // A transport that authenticated earlier but has expired or been revoked
    // is no longer an eligible sender.
    private fun acceptedLinks(): List<AuthenticatedPeerLink> {
        val now = nowMs()
        if (!localIdentityIsCurrent(now)) return emptyList()
        synchronized(topologyLock) {
            return authenticatedLinks.values.filter {
                it.accepted.get() && it.authenticated.peer.isCurrent(now)
            }
        }
    }

    /**
     * Elects the controller deterministically among the local identity and the peers of accepted
     * links that are authorized for the channel. Example: local "node-b" with authorized peers
     * "node-a" and "node-c" elects "node-a"; nodes with different link sets can elect differently.
     */
    private fun controllerIdentity(channel: MeshChannel): LiveMeshVerifiedIdentity? {
        val now = nowMs()
        val fingerprints = acceptedLinks().mapTo(HashSet()) {
            it.peerHello.credentialFingerprint
        }.apply { add(identity.credentialFingerprint) }
        return identities.values
            .asSequence()
            .filter { it.credentialFingerprint in fingerprints }
            .filter { it.isAuthorizedFor(channel, now) }
            .minWithOrNull(
                compareBy<LiveMeshVerifiedIdentity> { it.nodeId }
                    .thenBy { it.credentialFingerprint }
            )
    }

    /**
     * Returns the first cached identity in map order with this node id that is reachable and
     * current.
     */
    private fun reachableIdentity(nodeId: String): LiveMeshVerifiedIdentity? {
        val now = nowMs()
        val fingerprints = acceptedLinks().mapTo(HashSet()) {
            it.peerHello.credentialFingerprint
        }
        fingerprints.add(identity.credentialFingerprint)
        return identities.values.firstOrNull {
            it.nodeId == nodeId && it.credentialFingerprint in fingerprints && it.isCurrent(now)
        }
    }

    // An identity is reachable when it is the local one or the peer of an
    // accepted link, and only while it is still current.
    private fun reachableIdentityByFingerprint(fingerprint: String): LiveMeshVerifiedIdentity? {
        // The local val shadows the field, so the local credential is reached through
        // this.identity.
        val identity = identities[fingerprint] ?: return null
        val reachable = fingerprint == this.identity.credentialFingerprint ||
            acceptedLinks().any { it.peerHello.credentialFingerprint == fingerprint }
        return identity.takeIf { reachable && it.isCurrent(nowMs()) }
    }

    /**
     * Requires the sender's fingerprint to belong to a reachable, current USER identity of this
     * network whose node and radio ids match the frame origin. Non-announcement frames must also
     * match the selected channel under a current group key, with the sender authorized for it.
     */
    private fun frameIsAuthorized(frame: LiveMeshWireFrame): Boolean {
        val now = nowMs()
        if (!localIdentityIsCurrent(now)) return false
        val verified = reachableIdentityByFingerprint(frame.origin.credentialFingerprint)
            ?: return false
        if (
            verified.nodeId != frame.origin.sourceNodeId ||
            verified.radioId != frame.origin.sourceRadioId ||
            verified.nodeRole != MeshNodeRole.USER ||
            verified.networkId != identity.networkId
        ) return false
        // Identity announcements do not depend on a selected channel.
        if (frame.origin.type == LiveMeshWireType.IDENTITY_ANNOUNCE) return true
        val channel = selectedChannel ?: return false
        return selectedGroupAuthorizationIsCurrent(now) &&
            frameMatchesChannel(frame, channel) &&
            verified.isAuthorizedFor(channel, now)
    }

    internal fun checkIdentityCurrent() {
        check(localIdentityIsCurrent(nowMs())) { "MESH_LOCAL_IDENTITY_EXPIRED_OR_REVOKED" }
    }

    /**
     * False after close, for any role other than USER, and from the earlier of expiry and
     * revocation validity onwards.
     */
    private fun localIdentityIsCurrent(now: Long): Boolean =
        !closed.get() &&
            identity.nodeRole == MeshNodeRole.USER &&
            localIdentityEffectiveValidUntilMs() > now

    /**
     * Example: expiresAt at 2 000 000 ms and revocationValidUntilMs 1 500 000 give an effective
     * limit of 1 500 000.
     */
    private fun localIdentityEffectiveValidUntilMs(): Long = minOf(
        identity.expiresAt.toEpochMilli(),
        identity.revocationValidUntilMs
    )

    // A cipher is current only while it is still the selected group cipher
    // and its scope matches the selected channel.
    private fun groupCipherIsCurrent(
        cipher: MemoryOnlyMeshGroupCipher,
        channel: MeshChannel,
        now: Long
    ): Boolean = groupCipher === cipher &&
        selectedChannel == channel &&
        cipher.scope.networkId == identity.networkId &&
        cipher.scope.channelId == channel.id &&
        cipher.scope.callType == channel.callType &&
        cipher.scope.destinationTalkgroupId == channel.destinationTalkgroupId &&
        cipher.scope.destinationRadioId == channel.destinationRadioId &&
        cipher.scope.expiresAtMs > now

    /**
     * False when no channel is selected or no group key is installed, for instance after group
     * expiry.
     */
    private fun selectedGroupAuthorizationIsCurrent(now: Long): Boolean {
        val channel = selectedChannel ?: return false
        val cipher = groupCipher ?: return false
        return groupCipherIsCurrent(cipher, channel, now)
    }

    /**
     * Every frame needs a current identity, an unexpired window and an unchanged route epoch, so a
     * channel switch or route removal also stops announcements in flight; other frames
     * additionally need their snapshotted cipher to still be installed.
     */
    private fun frameSendContextIsCurrent(context: FrameSendContext, now: Long): Boolean =
        localIdentityIsCurrent(now) &&
            now < context.validUntilMs &&
            routeEpoch == context.routeEpoch &&
            if (context.type == LiveMeshWireType.IDENTITY_ANNOUNCE) {
                true
            } else {
                context.cipher?.let { cipher ->
                    groupCipherIsCurrent(cipher, context.channel, now)
                } == true
            }

    /**
     * The route must still be the active one by id and epoch, the session epoch must be unchanged
     * and the cipher still current.
     */
    private fun emergencyContextIsCurrent(
        context: EmergencySendContext,
        now: Long
    ): Boolean = localIdentityIsCurrent(now) &&
        now < context.route.expiresAt.toEpochMilli() &&
        context.route.routeId == activeRoute?.routeId &&
        activeRoute?.let {
            context.route.routeEpoch == it.routeEpoch &&
                routeEpoch == context.routeEpoch &&
                groupCipherIsCurrent(context.cipher, context.channel, now)
        } == true

    /**
     * Unlike the emergency context, this does not check the group cipher; it ties the request to
     * the permit, the selected channel and the active route.
     */
    private fun floorRequestContextIsCurrent(
        context: FloorRequestSendContext,
        now: Long
    ): Boolean = context.permit.active.value &&
        localIdentityIsCurrent(now) &&
        now < context.route.expiresAt.toEpochMilli() &&
        selectedChannel == context.channel &&
        context.route.routeId == activeRoute?.routeId &&
        activeRoute?.let {
            context.route.routeEpoch == it.routeEpoch &&
                routeEpoch == context.routeEpoch
        } == true


    /**
     * The lease must end within (current, current + 30 000] and term 1 is the only one accepted.
     * Data-class equality with the observed grant means only a grant this node issued or verified
     * can start voice.
     */
    private fun localGrantIsAuthorized(
        grant: MeshFloorGrantEnvelope,
        channel: MeshChannel,
        permit: PttOperationPermit,
        current: Long,
    ): Boolean = permit.active.value &&
        localIdentityIsCurrent(current) &&
        grant.sourceNodeId == identity.nodeId &&
        grant.sourceRadioId == identity.radioId &&
        grant.leaseExpiresAt.toEpochMilli() > current &&
        grant.leaseExpiresAt.toEpochMilli() <= current + 30_000L &&
        grant.electionTerm == 1L &&
        grantMatchesChannel(grant, channel) &&
        observedFloorGrants[grant.callId] == grant &&
        grantControllerIsCurrent(grant, channel, current)

    /**
     * Reference comparison ties authorization to this exact transmission, so once stopLiveVoice
     * clears the slot every later frame send fails.
     */
    private fun transmissionIsAuthorized(
        transmission: ActiveMeshTransmission,
        channel: MeshChannel,
        current: Long,
    ): Boolean =
        activeTransmission === transmission &&
            localGrantIsAuthorized(transmission.grant, channel, transmission.permit, current)

    /**
     * False when no controller can be elected or it is no longer the grant's controller.
     */
    private fun grantControllerIsCurrent(
        grant: MeshFloorGrantEnvelope,
        channel: MeshChannel,
        current: Long,
    ): Boolean {
        val controller = controllerIdentity(channel) ?: return false
        return controller.isCurrent(current) &&
            controller.nodeId == grant.controllerNodeId &&
            controller.credentialFingerprint == grant.controllerCredentialFingerprint
    }

    /**
     * Only grants this node issued as controller are broadcast, and only while it is still the
     * elected controller for the channel.
     */
    private suspend fun sendFloorGrantFrame(
        grant: MeshFloorGrantEnvelope,
        channel: MeshChannel,
        authorizationValidUntilMs: Long = Long.MAX_VALUE,
        authorizationCheck: (() -> Boolean)? = null,
    ): Result<Unit> = runCatching {
        check(
            grant.controllerNodeId == identity.nodeId &&
                grant.controllerCredentialFingerprint == identity.credentialFingerprint &&
                grantControllerIsCurrent(grant, channel, nowMs()),
        ) { "MESH_FLOOR_CONTROLLER_PROVENANCE_INVALID" }
        val payload = encodeFloorGrant(grant)
        try {
            sendNewFrame(
                type = LiveMeshWireType.FLOOR_GRANT,
                callId = grant.callId,
                channel = channel,
                payload = payload,
                lifetimeMs = 15_000L,
                authorizationValidUntilMs = authorizationValidUntilMs,
                authorizationCheck = authorizationCheck,
            ).getOrThrow()
        } finally {
            payload.fill(0)
        }
    }

    /**
     * Expired grants are pruned first; a call id already stored may always be replaced, but a new
     * one is admitted only while fewer than 256 remain.
     */
    private fun rememberObservedGrant(grant: MeshFloorGrantEnvelope, current: Long): Boolean =
        synchronized(floorGrantLock) {
            pruneObservedFloorGrants(current)
            if (observedFloorGrants.containsKey(grant.callId) || observedFloorGrants.size < 256) {
                observedFloorGrants[grant.callId] = grant
                true
            } else {
                false
            }
        }

    private fun pruneObservedFloorGrants(current: Long) {
        observedFloorGrants.entries.removeAll { (_, grant) ->
            grant.leaseExpiresAt.toEpochMilli() <= current
        }
    }

    private fun grantMatchesChannel(
        grant: MeshFloorGrantEnvelope,
        channel: MeshChannel,
    ): Boolean = grant.channelId == channel.id &&
        grant.callType == channel.callType &&
        grant.destinationTalkgroupId == channel.destinationTalkgroupId &&
        grant.destinationRadioId == channel.destinationRadioId

    private fun grantMatchesRequest(
        grant: MeshFloorGrantEnvelope,
        request: MeshFloorRequest,
    ): Boolean = grant.channelId == request.channelId &&
        grant.sourceRadioId == request.sourceRadioId &&
        grant.callType == request.callType &&
        grant.destinationTalkgroupId == request.destinationTalkgroupId &&
        grant.destinationRadioId == request.destinationRadioId

    /**
     * Compares the listed grant fields; authenticationEnvelopeId is not among them, unlike the
     * full equality used in localGrantIsAuthorized.
     */
    private fun sameGrantWireFields(
        first: MeshFloorGrantEnvelope,
        second: MeshFloorGrantEnvelope,
    ): Boolean = first.callId == second.callId &&
        first.channelId == second.channelId &&
        first.sourceNodeId == second.sourceNodeId &&
        first.sourceRadioId == second.sourceRadioId &&
        first.callType == second.callType &&
        first.destinationTalkgroupId == second.destinationTalkgroupId &&
        first.destinationRadioId == second.destinationRadioId &&
        first.controllerNodeId == second.controllerNodeId &&
        first.controllerCredentialFingerprint == second.controllerCredentialFingerprint &&
        first.electionTerm == second.electionTerm &&
        first.leaseExpiresAt == second.leaseExpiresAt

    private fun frameMatchesChannel(
        frame: LiveMeshWireFrame,
        channel: MeshChannel,
    ): Boolean = frame.origin.channelId == channel.id &&
        frame.origin.callType == channel.callType &&
        frame.origin.destinationTalkgroupId == channel.destinationTalkgroupId &&
        frame.origin.destinationRadioId == channel.destinationRadioId

    /**
     * The window is measured against the sender's frame timestamp, not the receiver's clock.
     */
    private fun emergencyMatchesFrame(
        event: EmergencyEvent,
        frame: LiveMeshWireFrame,
        channel: MeshChannel,
    ): Boolean = emergencyMatchesChannel(event, channel, frame.origin.timestampMs)

    private fun emergencyMatchesChannel(
        event: EmergencyEvent,
        channel: MeshChannel,
        referenceTimestampMs: Long,
    ): Boolean {
        // Admit only group emergencies inside a bounded age window and a small future skew.
        val timestampMs = runCatching { event.timestamp.toEpochMilli() }.getOrNull() ?: return false
        // Example: with reference 1 000 000, an event at 650 000 is 350 000 ms old and rejected,
        // while one at 800 000 passes the age limit.
        return channel.callType == CommunicationCallType.GROUP &&
            event.talkgroupId == channel.destinationTalkgroupId &&
            timestampMs <= maximumFutureTimestamp(
                referenceTimestampMs,
                30_000L,
            ) &&
            referenceTimestampMs - timestampMs <= 300_000L
    }

    /**
     * A limit already passed clamps the delay to 0; expireLocalAuthorization re-checks, so waking
     * early does nothing.
     */
    private fun scheduleLocalAuthorizationExpiry() {
        localAuthorizationExpiryJob?.cancel()
        localAuthorizationExpiryJob = scope.launch {
            delay((localIdentityEffectiveValidUntilMs() - nowMs()).coerceAtLeast(0))
            expireLocalAuthorization()
        }
    }

    private suspend fun expireLocalAuthorization() {
        // The job is captured before entering NonCancellable, whose context replaces the Job, so
        // closeWithCaller can spare the coroutine running this teardown.
        val authorizationExpiryJob = coroutineContext[Job]
        withContext(NonCancellable) {
            // Already closed, or not yet expired, means nothing to do.
            if (closed.get() || localIdentityEffectiveValidUntilMs() > nowMs()) return@withContext
            mutableSignals.emit(MeshLinkSignal.LinkFault("MESH_IDENTITY_EXPIRED"))
            closeWithCaller(authorizationExpiryJob)
        }
    }

    /**
     * Each selection replaces the previous watcher, so only the installed cipher is watched.
     */
    private fun scheduleGroupKeyExpiry(cipher: MemoryOnlyMeshGroupCipher) {
        groupKeyExpiryJob?.cancel()
        groupKeyExpiryJob = scope.launch { GroupKeyExpiryTask(cipher, this@ProductionAndroidMeshLinkSession).run() }
    }

    /**
     * Tears down everything that depends on the group key, but only if the given cipher is still
     * installed and has really expired. Route, cipher, call slots, lease jobs, pending requests
     * (denied NO_ROUTE) and floor state are cleared under the mutex, and audio and signals are
     * handled afterwards. The selected channel stays set, so later sends fail with
     * MESH_GROUP_KEY_EXPIRED until a new selection.
     */
    internal suspend fun expireGroupAuthorization(expected: MemoryOnlyMeshGroupCipher) {
        val expiryJob = currentCoroutineContext()[Job]
        // The whole teardown, including audio shutdown and the route-lost signal, must finish even if the caller is cancelled.
        withContext(NonCancellable) {
            val cleanup = mutex.withLock {
                if (groupCipher !== expected || expected.scope.expiresAtMs > nowMs()) return@withLock null
                // The watcher job that invoked this is not cancelled, since it is running the
                // teardown.
                if (groupKeyExpiryJob !== expiryJob) groupKeyExpiryJob?.cancel()
                groupKeyExpiryJob = null
                routeRefreshJob?.cancel()
                routeRefreshJob = null
                val oldRoute = activeRoute
                activeRoute = null
                groupCipher = null
                val oldTransmission = activeTransmission
                activeTransmission = null
                val inbound = activeInboundCall
                activeInboundCall = null
                permitRevocationJob?.cancel()
                permitRevocationJob = null
                transmitLeaseJob?.cancel()
                transmitLeaseJob = null
                inboundLeaseJob?.cancel()
                inboundLeaseJob = null
                pendingFloor.values.forEach { pending ->
                    pending.decision.complete(
                        MeshFloorDecision.Denied(MeshFloorDenyReason.NO_ROUTE),
                    )
                }
                pendingFloor.clear()
                observedFloorGrants.clear()
                val stopTransmit = synchronized(controllerLock) {
                    controllerFloor = null
                    oldTransmission != null
                }
                GroupAuthorizationCleanup(oldRoute, stopTransmit, inbound?.callId)
            } ?: return@withContext
            expected.close()
            // Stopping transmit takes transmitSendMutex so it cannot interleave with a voice frame
            // being sent.
            if (cleanup.stopTransmit) transmitSendMutex.withLock { audio.stopTransmit() }
            cleanup.inboundCallId?.let { callId -> audio.stopReceive(callId) }
            cleanup.route?.let { route -> mutableSignals.emit(MeshLinkSignal.RouteLost(route.routeId, route.routeEpoch)) }
        }
    }

    /**
     * Re-runs announcement and route refresh every 10 000 ms, starting after the first 10 000 ms,
     * until close. Each selection or group expiry cancels the running loop.
     */
    private fun startRouteRefresh() {
        routeRefreshJob?.cancel()
        routeRefreshJob = scope.launch {
            if (closed.get()) return@launch
            delay(10_000L)
            while (true) {
                runMeshPeriodicIdentityAndRouteRefresh(
                    announceIdentity = { announceIdentityOnce() },
                    refreshRoute = { refreshRouteOnce() },
                )
                if (closed.get()) break
                delay(10_000L)
            }
        }
    }

    /**
     * Serialises refreshes so two never compute or install routes concurrently.
     */
    internal suspend fun refreshRoute(observedHopCount: Int? = null): MeshRouteAdvertisement? =
        routeRefreshMutex.withLock { refreshRouteSerialized(observedHopCount) }

    /**
     * Drops an expired route, snapshots channel, cipher and epochs, and then either withdraws the
     * route when no accepted links remain or builds, records and installs a new one. Every commit
     * re-verifies the snapshot, so a channel switch or link change during the refresh yields null
     * instead of a stale route.
     */
    private suspend fun refreshRouteSerialized(
        observedHopCount: Int?
    ): MeshRouteAdvertisement? {
        val current = nowMs()
        if (!localIdentityIsCurrent(current)) {
            expireLocalAuthorization()
            return null
        }
        var transportExpiredRoute: MeshRouteAdvertisement? = null
        val removedMaterial = mutex.withLock {
            val candidateTransportExpiredRoute = activeRoute
            transportExpiredRoute = candidateTransportExpiredRoute
                ?.takeIf { it.expiresAt.toEpochMilli() <= current }
            // The epoch is bumped before the snapshot below, so this refresh's own removal does
            // not invalidate it.
            transportExpiredRoute?.also {
                activeRoute = null
                routeEpoch = incrementEpoch(routeEpoch)
            }
            val channel = selectedChannel
            val cipher = groupCipher
            if (channel == null || cipher == null || !groupCipherIsCurrent(cipher, channel, current)) {
                null
            } else {
                RouteRefreshContext(
                    channel = channel,
                    cipher = cipher,
                    routeEpoch = routeEpoch,
                    topologyEpoch = synchronized(topologyLock) { topologyEpoch.get() }
                )
            }
        }
        transportExpiredRoute?.let {
            mutableSignals.emit(
                MeshLinkSignal.RouteLost(
                    routeId = it.routeId,
                    routeEpoch = it.routeEpoch
                )
            )
        }
        // Without a usable key, an expired cipher is handed to expireGroupAuthorization, which
        // acts only if it really has expired.
        if (removedMaterial == null) {
            groupCipher?.let { cipher ->
                if (cipher.scope.expiresAtMs <= current) {
                    expireGroupAuthorization(cipher)
                }
            }
            return null
        }
        val material = removedMaterial
        val accepted = acceptedLinks()
        if (accepted.isEmpty()) {
            val removed = mutex.withLock {
                val active = activeRoute
                if (!routeRefreshContextIsCurrent(material, nowMs()) || active == null) {
                    null
                } else {
                    activeRoute = null
                    routeEpoch = incrementEpoch(routeEpoch)
                    active
                }
            }
            if (removed != null) {
                mutableSignals.emit(
                    MeshLinkSignal.RouteLost(
                        routeId = removed.routeId,
                        routeEpoch = removed.routeEpoch
                    )
                )
            }
            return null
        }
        // A route is requested for 30 seconds; on overflow the bounded expiry decides.
        val freshExpiryMs = runCatching { Math.addExact(current, 30_000L) }.getOrDefault(Long.MAX_VALUE)
        val expiresAtMs = boundedMeshRouteExpiryMs(
            nowMs = current,
            resourceExpiresAtMs = freshExpiryMs,
            identityExpiresAtMs = localIdentityEffectiveValidUntilMs(),
            groupKeyExpiresAtMs = material.cipher.scope.expiresAtMs
        ) ?: run {
            expireGroupAuthorization(material.cipher)
            return null
        }
        val route = mutex.withLock {
            val latest = nowMs()
            if (expiresAtMs <= latest ||
                !routeRefreshContextIsCurrent(material, latest)
            ) {
                return@withLock null
            }
            synchronized(topologyLock) {
                // A link accepted or removed since the snapshot aborts this refresh; the next one
                // sees the new topology.
                if (topologyEpoch.get() != material.topologyEpoch) {
                    return@withLock null
                }
                // Links are re-filtered against the live map because some may have been replaced
                // or expired since acceptedLinks() ran.
                val routeLinks = accepted.filter { link ->
                    authenticatedLinks[link.discovered.handle] == link &&
                        link.accepted.get() &&
                        link.authenticated.peer.isCurrent(latest)
                }
                if (routeLinks.isEmpty()) {
                    return@withLock null
                }
                // The id comes from String.hashCode of the network and channel ids, so it stays
                // the same across refreshes for one channel; toUInt keeps the number unsigned.
                val mergedRouteId = "mesh-live-${identity.networkId.hashCode().toUInt()}-" +
                    material.channel.id.hashCode().toUInt()
                val value = MeshRouteAdvertisement(
                    routeId = mergedRouteId,
                    channelId = material.channel.id,
                    hopCount = (observedHopCount ?: 1).coerceIn(1, request.maxHopLimit),
                    backupPathCount = (routeLinks.size - 1).coerceAtLeast(0),
                    routeEpoch = material.routeEpoch,
                    expiresAt = Instant.ofEpochMilli(expiresAtMs),
                    authenticationEnvelopeId = "pending"
                )
                evidenceRegistry.recordRoute(
                    route = value,
                    evidenceId = "signed-route-${material.routeEpoch}-" +
                        routeLinks.joinToString { it.peerHello.nodeId }
                ).also {
                    activeRoute = it
                }
            }
        } ?: return null
        mutableSignals.emit(MeshLinkSignal.RouteChanged(route))
        return route
    }

    /**
     * A snapshot stays valid only while identity, selected channel, route epoch, topology epoch
     * and group cipher are all unchanged.
     */
    private fun routeRefreshContextIsCurrent(
        context: RouteRefreshContext,
        nowMs: Long
    ): Boolean = localIdentityIsCurrent(nowMs) &&
        selectedChannel == context.channel &&
        routeEpoch == context.routeEpoch &&
        synchronized(topologyLock) { topologyEpoch.get() == context.topologyEpoch } &&
        groupCipherIsCurrent(context.cipher, context.channel, nowMs)

    /**
     * Sleeps until the peer's expiry and detaches the link once it is no longer current; the loop
     * ends early when the link stops being accepted.
     */
    internal fun schedulePeerExpiry(
        handle: String,
        link: AuthenticatedPeerLink
    ) {
        peerExpiryJobs.remove(handle)?.cancel()
        peerExpiryJobs[handle] = scope.launch {
            while (link.accepted.get()) {
                val current = nowMs()
                if (!link.authenticated.peer.isCurrent(current)) {
                    detachPeer(handle, link)
                    return@launch
                }
                delay(link.authenticated.peer.expiresAtMs - current)
            }
        }
    }

    /**
     * Skips retries for a stale bearer, an expired beacon or an already linked handle. Example:
     * the first three failures schedule attempts 1 to 3; a fourth gives attempt 4, which exceeds
     * PEER_RETRY_MAX_ATTEMPTS and stops retrying.
     */
    internal fun schedulePeerRetry(
        source: RealAndroidMeshBearerSession,
        discovered: DiscoveredMeshBearerPeer,
    ) {
        if (!bearerIsCurrent(source) || discovered.beacon.expiresAtMs <= nowMs()) return
        if (authenticatedLinks.containsKey(discovered.handle)) return
        val attempt = peerRetryCount.merge(discovered.handle, 1) { current, _ ->
            (current + 1).coerceAtMost(Int.MAX_VALUE)
        } ?: 1
        if (attempt > PEER_RETRY_MAX_ATTEMPTS) return
        // A newer retry replaces any pending one for the handle.
        peerRetryJobs.remove(discovered.handle)?.cancel()
        peerRetryJobs[discovered.handle] = scope.launch {
            PeerRetryTask(attempt, this@ProductionAndroidMeshLinkSession, discovered, source).run()
        }
    }

    /**
     * Handles a bearer-reported loss: cancels all per-peer jobs and the retry count, then removes
     * whatever link the handle has.
     */
    private fun removePeer(handle: String) {
        peerExpiryJobs.remove(handle)?.cancel()
        peerRetryJobs.remove(handle)?.cancel()
        peerRetryCount.remove(handle)
        peerJobs.remove(handle)?.cancel()
        val removed = synchronized(topologyLock) {
            authenticatedLinks.remove(handle)?.also { topologyEpoch.advanceMeshEpoch() }
        } ?: return
        notifyPeerDetached(removed)
    }

    /**
     * Removes only the exact link given and advances the topology epoch only if it did; the peer
     * job and retry state are left alone.
     */
    internal fun detachPeer(handle: String, expected: AuthenticatedPeerLink) {
        val removed = synchronized(topologyLock) {
            authenticatedLinks.remove(handle, expected).also { changed ->
                if (changed) topologyEpoch.advanceMeshEpoch()
            }
        }
        if (!removed) return
        peerExpiryJobs.remove(handle)?.cancel()
        notifyPeerDetached(expected)
    }

    /**
     * Closes a removed link and drops its cached identity once no other link carries that
     * fingerprint. If a live link for the same node and credential remains, or there was no
     * advertisement, only the route is refreshed. Otherwise grants, pending requests, calls and
     * the controller floor tied to the lost node are ended and PeerLost is emitted.
     */
    private fun notifyPeerDetached(removed: AuthenticatedPeerLink) {
        val nodeId = removed.peerHello.nodeId
        val credentialFingerprint = removed.peerHello.credentialFingerprint
        val advertisement = removed.advertisement
        removed.close()
        // The topologyLock-then-identityLock order matches closeWithCaller; the key is wiped after
        // both locks are released.
        val identityToClear = synchronized(topologyLock) {
            if (authenticatedLinks.values.any { it.peerHello.credentialFingerprint == credentialFingerprint }) {
                null
            } else {
                synchronized(identityLock) { identities.remove(credentialFingerprint) }
            }
        }
        identityToClear?.publicKeySpkiDer?.fill(0)
        val peerStillLive = synchronized(topologyLock) {
            val nowMs = nowMs()
            authenticatedLinks.values.any { link ->
                link.peerHello.nodeId == nodeId &&
                    link.peerHello.credentialFingerprint == credentialFingerprint &&
                    link.accepted.get() &&
                    link.authenticated.peer.isCurrent(nowMs)
            }
        }
        // Another accepted, current link for the same node and credential means the
        // peer is not lost; then, as without an advertisement, only the route is refreshed.
        if (peerStillLive || advertisement == null) {
            scope.launch { refreshRoute() }
            return
        }
        // Cached grants sourced from or controlled by the lost peer can no longer be
        // honoured, so they are dropped.
        observedFloorGrants.entries.removeAll { (_, grant) ->
            grant.sourceNodeId == nodeId || grant.controllerNodeId == nodeId
        }
        // Pending floor requests that expect the lost peer's credential as controller
        // are denied with NO_ROUTE.
        val pendingMatches = pendingFloor.values.filter {
            it.expectedControllerCredentialFingerprint == credentialFingerprint
        }
        for (pending in pendingMatches) {
            pending.decision.complete(
                MeshFloorDecision.Denied(MeshFloorDenyReason.NO_ROUTE),
            )
        }
        // Stopping voice and finishing calls suspend, so they run in a coroutine after the
        // synchronous cleanup above.
        scope.launch {
            activeTransmission?.let { active ->
                if (active.grant.sourceNodeId == nodeId || active.grant.controllerNodeId == nodeId) {
                    val callId = active.grant.callId
                    stopLiveVoice(callId)
                    releaseFloor(callId)
                }
            }
            activeInboundCall?.takeIf {
                it.sourceNodeId == nodeId || it.controllerNodeId == nodeId
            }?.let { finishInboundCall(it, "peer-detached-$nodeId") }
            synchronized(controllerLock) {
                if (controllerFloor?.holderNodeId == nodeId) {
                    controllerFloor = null
                }
            }
            mutableSignals.emit(MeshLinkSignal.PeerLost(nodeId, advertisement.authenticationEnvelopeId))
            refreshRoute()
        }
    }

    /**
     * The calling job is passed on so the teardown never cancels the coroutine running it.
     */
    override suspend fun close(): Result<Unit> = closeWithCaller(coroutineContext[Job])


    /**
     * Value of the local transmission slot; it is compared by reference in
     * transmissionIsAuthorized.
     */
    private data class ActiveMeshTransmission(
        val grant: MeshFloorGrantEnvelope,
        val permit: PttOperationPermit,
    )

    // Cancels all session work except the calling job, then releases audio, keys, links and identities.
    private suspend fun closeWithCaller(caller: Job?): Result<Unit> {
        // Only the first call tears down; later calls return success at once. Setting the flag
        // first makes localIdentityIsCurrent false, so concurrent sends fail from this point.
        if (!closed.compareAndSet(false, true)) return Result.success(Unit)
        // NonCancellable lets the whole teardown finish even if the caller is cancelled.
        return withContext(NonCancellable) {
            runCatching {
                if (localAuthorizationExpiryJob !== caller)
                    localAuthorizationExpiryJob?.cancel()
                if (groupKeyExpiryJob !== caller)
                    groupKeyExpiryJob?.cancel()
                localAuthorizationExpiryJob = null
                groupKeyExpiryJob = null
                permitRevocationJob?.cancel()
                transmitLeaseJob?.cancel()
                inboundLeaseJob?.cancel()
                routeRefreshJob?.cancel()
                // The bearer is detached under its lock before anything is closed, so
                // bearerIsCurrent turns false for every in-flight event.
                val activeBearer = synchronized(bearerLifecycleLock) {
                    bearerJob?.cancel()
                    bearerJob = null
                    bearer.also { bearer = null }
                }
                peerJobs.values.forEach(Job::cancel)
                peerExpiryJobs.values.forEach(Job::cancel)
                peerRetryJobs.values.forEach(Job::cancel)
                peerJobs.clear()
                peerExpiryJobs.clear()
                peerRetryJobs.clear()
                peerRetryCount.clear()
                val runtimeClose = mutex.withLock {
                    AdapterRuntimeClose(activeInboundCall?.callId, groupCipher).also {
                        activeTransmission = null
                        activeInboundCall = null
                        groupCipher = null
                        activeRoute = null
                        selectedChannel = null
                    }
                }
                audio.stopTransmit()
                runtimeClose.inboundCallId?.let { audio.stopReceive(it) }
                audio.close()
                runtimeClose.cipher?.close()
                // Links and identities are taken under topologyLock and then identityLock, the
                // same order as notifyPeerDetached.
                val (links, identityRecords) = synchronized(topologyLock) {
                    val links = authenticatedLinks.values.toList()
                    authenticatedLinks.clear()
                    topologyEpoch.advanceMeshEpoch()
                    val ownedIdentityRecords = synchronized(identityLock) {
                        identities.values.toList().also { identities.clear() }
                    }
                    links to ownedIdentityRecords
                }
                links.forEach(AuthenticatedPeerLink::close)
                activeBearer?.close()
                // Callers still waiting in requestFloor receive a cancellation rather than a
                // decision.
                pendingFloor.values.forEach { it.decision.cancel() }
                pendingFloor.clear()
                observedFloorGrants.clear()
                synchronized(controllerLock) { controllerFloor = null }
                identityRecords.forEach { it.publicKeySpkiDer.fill(0) }
                // The scope is cancelled last, after every resource has been released.
                scope.cancel()
            }
        }
    }

    /**
     * Snapshot taken under the mutex of what audio and key cleanup still need after the fields are
     * cleared.
     */
    private data class AdapterRuntimeClose(
        val inboundCallId: String?,
        val cipher: MemoryOnlyMeshGroupCipher?,
    )

    /**
     * A peer channel that completed authentication. It carries traffic only after
     * acceptAuthenticatedPeer sets accepted, and acceptance requires advertisement to equal the
     * accepted advertisement.
     */
    internal class AuthenticatedPeerLink(
        val discovered: DiscoveredMeshBearerPeer,
        val peerHello: MeshSessionHello,
        val authenticated: MeshAuthenticatedPeerSession,
        val channel: RealMeshDuplexChannel
    ) : AutoCloseable {
        val accepted = AtomicBoolean(false)

        @Volatile
        var advertisement: MeshPeerAdvertisement? = null

        // Drops acceptance, wipes the link cipher and hello copies, then closes the channel.
        override fun close() {
            accepted.set(false)
            authenticated.linkCipher.close()
            peerHello.clearCopies()
            channel.close()
        }
    }

    /**
     * Snapshot checked by emergencyContextIsCurrent before and after the send.
     */
    private data class EmergencySendContext(
        val channel: MeshChannel,
        val route: MeshRouteAdvertisement,
        val cipher: MemoryOnlyMeshGroupCipher,
        val routeEpoch: Long
    )

    /**
     * Snapshot checked by floorRequestContextIsCurrent around each floor request step.
     */
    private data class FloorRequestSendContext(
        val channel: MeshChannel,
        val route: MeshRouteAdvertisement,
        val routeEpoch: Long,
        val permit: PttOperationPermit
    )

    /**
     * Snapshot for one outbound frame; a null cipher is used only for identity announcements.
     */
    private data class FrameSendContext(
        val type: LiveMeshWireType,
        val channel: MeshChannel,
        val cipher: MemoryOnlyMeshGroupCipher?,
        val routeEpoch: Long,
        val validUntilMs: Long
    )

    /**
     * Work that expireGroupAuthorization does after releasing the mutex: route to report lost,
     * whether to stop transmit, inbound call to stop.
     */
    private data class GroupAuthorizationCleanup(
        val route: MeshRouteAdvertisement?,
        val stopTransmit: Boolean,
        val inboundCallId: String?
    )

    // A floor request waiting for a decision from the expected controller.
    private data class PendingFloorRequest(
        val request: MeshFloorRequest,
        val expectedControllerNodeId: String,
        val expectedControllerCredentialFingerprint: String,
        val decision: CompletableDeferred<MeshFloorDecision>,
    )

    // Snapshot of the channel, cipher and epochs used for one route refresh.
    private data class RouteRefreshContext(
        val channel: MeshChannel,
        val cipher: MemoryOnlyMeshGroupCipher,
        val routeEpoch: Long,
        val topologyEpoch: Long,
    )
}

/**
 * Maximum retry attempts per peer handle, counted from the first failure until the handle is
 * removed or the session closes.
 */
private const val PEER_RETRY_MAX_ATTEMPTS = 3
