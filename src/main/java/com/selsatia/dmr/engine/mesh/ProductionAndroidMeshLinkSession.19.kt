package com.selsatia.dmr.engine.mesh

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow

private const val PEER_RETRY_MAX_ATTEMPTS = 3

internal class ProductionAndroidMeshLinkSession(
    private val request: MeshSessionRequest,
    internal val nowMs: () -> Long,
    private val scope: CoroutineScope,
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    private val peerJobs = ConcurrentHashMap<String, Job>()
    internal val peerExpiryJobs = ConcurrentHashMap<String, Job>()
    internal val peerRetryJobs = ConcurrentHashMap<String, Job>()
    internal val peerRetryCount = ConcurrentHashMap<String, Int>()
    private var controllerFloor: ControllerFloor? = null
    private var activeTransmission: ActiveMeshTransmission? = null
    private var activeInboundCall: MeshInboundCall? = null
    internal val authenticatedLinks = ConcurrentHashMap<String, AuthenticatedPeerLink>()
    private val identities = ConcurrentHashMap<String, LiveMeshVerifiedIdentity>()
    private val identityLock = Any()
    internal val topologyEpoch = AtomicLong()
    private val pendingFloor = ConcurrentHashMap<String, PendingFloorRequest>()
    private val observedFloorGrants = ConcurrentHashMap<String, MeshFloorGrantEnvelope>()
    private val controllerLock = Any()
    internal val topologyLock = Any()
    internal val mutableSignals = MutableSharedFlow<MeshLinkSignal>(extraBufferCapacity = 16)

    internal fun schedulePeerRetry(
        source: RealAndroidMeshBearerSession,
        discovered: DiscoveredMeshBearerPeer,
    ) {
        if (!bearerIsCurrent(source) || discovered.beacon.expiresAtMs <= nowMs()) return
        if (authenticatedLinks.containsKey(discovered.handle)) return
        // Counts retry requests per handle: the first call stores 1 and each later one adds 1. The
        // count is cleared only when the peer is removed.
        val attempt = peerRetryCount.merge(discovered.handle, 1) { current, _ ->
            (current + 1).coerceAtMost(Int.MAX_VALUE)
        } ?: 1
        // After three attempts no more retries are scheduled for this handle.
        if (attempt > PEER_RETRY_MAX_ATTEMPTS) return
        // Cancels any earlier retry that has not run yet, so each handle has at most one pending
        // retry.
        peerRetryJobs.remove(discovered.handle)?.cancel()
        peerRetryJobs[discovered.handle] = scope.launch {
            // Drops its own entry as soon as it runs, so a later schedule cannot cancel a connect
            // already in progress.
            peerRetryJobs.remove(discovered.handle)
            // Checks again here because the bearer, the beacon expiry or the link set may have
            // changed before the job ran.
            if (!bearerIsCurrent(source) || discovered.beacon.expiresAtMs <= nowMs()) return@launch
            if (authenticatedLinks.containsKey(discovered.handle)) return@launch
            connectToPeer(discovered, source)
        }
    }

    private fun removePeer(handle: String) {
        peerExpiryJobs.remove(handle)?.cancel()
        peerRetryJobs.remove(handle)?.cancel()
        peerRetryCount.remove(handle)
        peerJobs.remove(handle)?.cancel()
        val removed = synchronized(topologyLock) {
            authenticatedLinks.remove(handle)?.also { advanceMeshEpoch(topologyEpoch) }
        } ?: return
        notifyPeerDetached(removed)
    }

    internal fun detachPeer(handle: String, expected: AuthenticatedPeerLink) {
        val removed = synchronized(topologyLock) {
            // Two-argument remove only succeeds while the handle still maps to this link, so a
            // newer link under the same handle is left alone. The epoch advances only on a real
            // removal.
            authenticatedLinks.remove(handle, expected).also { changed ->
                if (changed) advanceMeshEpoch(topologyEpoch)
            }
        }
        if (!removed) return
        peerExpiryJobs.remove(handle)?.cancel()
        notifyPeerDetached(expected)
    }

    private fun notifyPeerDetached(removed: AuthenticatedPeerLink) {
        val nodeId = removed.peerHello.nodeId
        val credentialFingerprint = removed.peerHello.credentialFingerprint
        val advertisement = removed.advertisement
        removed.close()
        val identityToClear = synchronized(topologyLock) {
            // Keeps the verified identity while any other link still uses the credential. The
            // check and the removal happen under the same lock.
            if (authenticatedLinks.values.any { it.peerHello.credentialFingerprint == credentialFingerprint }) {
                null
            } else {
                synchronized(identityLock) { identities.remove(credentialFingerprint) }
            }
        }
        // Zeroes the removed key bytes, outside both locks.
        identityToClear?.publicKeySpkiDer?.fill(0)
        val peerStillLive = synchronized(topologyLock) {
            val nowMs = nowMs()
            authenticatedLinks.values.any { link ->
                link.peerHello.nodeId == nodeId &&
                    link.peerHello.credentialFingerprint == credentialFingerprint &&
                    link.accepted.get() &&
                    isCurrent(link.authenticated.peer, nowMs)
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
        // Call teardown and controller-floor release run in a launched coroutine, so the caller
        // does not wait for them.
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
     * Passes the caller's Job along with the close request.
     */
    override suspend fun close(): Result<Unit> = closeWithCaller(coroutineContext[Job])
}
