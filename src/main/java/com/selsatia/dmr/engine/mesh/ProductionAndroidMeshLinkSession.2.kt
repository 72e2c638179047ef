package com.selsatia.dmr.engine.mesh

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow

// Runs the mesh bearer lifecycle: starting the bearer, reacting to its events,
// and tracking peer jobs.
internal class ProductionAndroidMeshLinkSession(
    private val scope: CoroutineScope,
    private val connectionManager: MeshConnectionManager,
    private val eligibility: MeshConnectionHolotypeRegistry,
    private val deliveryReleasePort: MeshConnectionDeliveryReleasePort?,
    private val continuityProfileOwner: MeshContinuityProfileOwner?,
    private val installKey: ByteArray,
    private val identity: ProductionMeshDeviceIdentity,
    internal val nowMs: () -> Long,
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    private val crypto = MeshCrypto()
    private val localBeacon = SignedMeshDiscoveryBeacon.sign(identity.identity, installKey)
    internal val bearerLifecycleLock = Any()
    /**
     * With no replay, DROP_OLDEST and 64 slots, emit never suspends and late collectors miss
     * earlier signals.
     */
    internal val mutableSignals = MutableSharedFlow<MeshLinkSignal>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private val peerJobs = ConcurrentHashMap<String, Job>()
    internal val authenticatedLinks = ConcurrentHashMap<String, AuthenticatedPeerLink>()
    internal val closed = AtomicBoolean(false)

    @Volatile internal var bearer: RealAndroidMeshBearerSession? = null
    private var bearerJob: Job? = null

    private suspend fun startBearer(
        factory: RealAndroidMeshBearerFactory,
    ): Result<RealAndroidMeshBearerSession> = runCatching {
        val session = factory.open(localIdentity = localBeacon, networkId = identity.networkId).getOrThrow()
        val ready = CompletableDeferred<Unit>()
        // Subscribe before start() so no early event is missed; each event then waits on ready
        // until this session is installed and started.
        val collector = scope.launch(CoroutineStart.UNDISPATCHED) {
            session.events.collect { event ->
                ready.await()
                handleBearerEvent(session, event)
            }
        }
        var installed = false
        // Install only while the local identity is still current, checked under the same lock that
        // guards bearer and bearerJob.
        synchronized(bearerLifecycleLock) {
            val current = nowMs()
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
            // start() suspends, so recheck that the identity has not expired and that no other
            // start replaced this session meanwhile.
            synchronized(bearerLifecycleLock) {
                val current = nowMs()
                check(localIdentityIsCurrent(current) && bearer === session && bearerJob === collector) {
                    "MESH_DISCOVERY_START_STALE"
                }
            }
            ready.complete(Unit)
        } catch (exception: Throwable) {
            collector.cancel()
            // Clear only fields still pointing at this attempt; a concurrent start may have
            // installed its own.
            synchronized(bearerLifecycleLock) {
                if (bearer === session) bearer = null
                if (bearerJob === collector) bearerJob = null
            }
            session.close()
            throw exception
        }
        session
    }

    /**
     * A closed session yields a non-retryable bearer error; otherwise the identity has expired or
     * been revoked.
     */
    private fun discoveryStartInvalidated(): Throwable = if (closed.get()) {
        RealMeshBearerException("MESH_BEARER_CLOSED", retryable = false)
    } else {
        IllegalStateException("MESH_LOCAL_IDENTITY_EXPIRED_OR_REVOKED")
    }

    internal fun handleBearerEvent(source: RealAndroidMeshBearerSession, event: RealMeshBearerEvent) {
        if (!bearerIsCurrent(source)) {
            // A channel from a stale bearer is closed here, since nothing else will own it.
            if (event is RealMeshBearerEvent.PeerChannelReady) event.channel.close()
            return
        }
        val current = nowMs()
        if (!localIdentityIsCurrent(current)) {
            // This function does not suspend, so expiry runs in its own coroutine.
            scope.launch { expireLocalAuthorization() }
            return
        }
        when (event) {
            is RealMeshBearerEvent.PeerDiscovered -> scope.launch {
                // Recheck after launching: the bearer may have changed, and expired beacons are
                // ignored.
                if (!bearerIsCurrent(source) || event.peer.beacon.expiresAtMs <= nowMs()) return@launch
                // Peers already tracked bypass the cap; new ones are refused once both maps
                // together hold 64 entries.
                if (!peerJobs.containsKey(event.peer.handle) &&
                    !authenticatedLinks.containsKey(event.peer.handle) &&
                    peerJobs.size + authenticatedLinks.size >= MAX_ACTIVE_MESH_PEERS
                ) return@launch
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
                // A newer channel for the same peer replaces the old job, which is cancelled
                // first.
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

    private companion object {
        const val MAX_ACTIVE_MESH_PEERS = 64
    }
}
