package com.selsatia.dmr.engine.mesh

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private class ProductionAndroidMeshLinkSession(
    private val identity: ProductionMeshDeviceIdentity,
    private val request: MeshSessionRequest,
    private val evidenceRegistry: LiveMeshEvidenceRegistry,
    private val nowMs: () -> Long,
    private val scope: CoroutineScope
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    private val mutex = Mutex()
    private val mutableSignals = MutableSharedFlow<MeshLinkSignal>(replay = 1, extraBufferCapacity = 64)
    private val peerExpiryJobs: ConcurrentHashMap<String, Job> = ConcurrentHashMap()
    private val authenticatedLinks = ConcurrentHashMap<String, AuthenticatedPeerLink>()
    private val topologyEpoch = AtomicLong(0)
    private val topologyLock = Any()
    @Volatile private var activeRoute: MeshRouteAdvertisement? = null
    @Volatile private var groupCipher: MemoryOnlyMeshGroupCipher? = null
    @Volatile private var selectedChannel: MeshChannel? = null
    @Volatile private var routeEpoch: Long = 0

    private suspend fun refreshRouteSerialized(
        observedHopCount: Int?
    ): MeshRouteAdvertisement? {
        val current = nowMs()
        if (!localIdentityIsCurrent(current)) {
            expireLocalAuthorization()
            return null
        }
        var transportExpiredRoute: MeshRouteAdvertisement? = null
        // Snapshot the channel, cipher and both epochs under the mutex so that later steps can
        // detect any change made while the lock was released. A route already past its expiry is
        // cleared and routeEpoch bumped here.
        val removedMaterial = mutex.withLock {
            val candidateTransportExpiredRoute = activeRoute
            transportExpiredRoute = candidateTransportExpiredRoute
                ?.takeIf { it.expiresAt.toEpochMilli() <= current }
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
        // Emitted after the lock is released, so an emit that suspends on a full buffer does not
        // hold the mutex.
        transportExpiredRoute?.let {
            mutableSignals.emit(
                MeshLinkSignal.RouteLost(
                    routeId = it.routeId,
                    routeEpoch = it.routeEpoch
                )
            )
        }
        if (removedMaterial == null) {
            // With no usable context, a group cipher past its scope expiry is expired here.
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
                // acceptedLinks() ran outside the lock, so the snapshot is checked again before
                // the active route is withdrawn.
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
            requestedExpiryMs = freshExpiryMs,
            localIdentityExpiryMs = localIdentityEffectiveValidUntilMs(),
            meshGroupExpiryMs = material.cipher.scope.expiresAtMs
        ) ?: run {
            // A null bound expires the group authorization and yields no route.
            expireGroupAuthorization(material.cipher)
            return null
        }
        val route = mutex.withLock {
            val latest = nowMs()
            // The expiry was computed outside the lock, so both it and the snapshot are checked
            // again before publishing.
            if (expiresAtMs <= latest ||
                !routeRefreshContextIsCurrent(material, latest)
            ) {
                return@withLock null
            }
            // Taking topologyLock inside the mutex makes any topology change since the snapshot
            // abort the publish.
            synchronized(topologyLock) {
                if (topologyEpoch.get() != material.topologyEpoch) {
                    return@withLock null
                }
                // A link counts only if its handle still maps to this same instance, it is still
                // accepted, and its peer is current.
                val routeLinks = accepted.filter { link ->
                    authenticatedLinks[link.discovered.handle] == link &&
                        link.accepted.get() &&
                        link.authenticated.peer.isCurrent(latest)
                }
                if (routeLinks.isEmpty()) {
                    return@withLock null
                }
                // The id depends only on the network id and channel id, so refreshes for the same
                // pair keep the same routeId. toUInt keeps a negative hash like -1 as 4294967295,
                // with no minus sign.
                val mergedRouteId = "mesh-live-${identity.networkId.hashCode().toUInt()}-" +
                    material.channel.id.hashCode().toUInt()
                val value = MeshRouteAdvertisement(
                    routeId = mergedRouteId,
                    channelId = material.channel.id,
                    hopLimit = (observedHopCount ?: 1).coerceIn(1, request.maxHopLimit),
                    hopCount = (routeLinks.size - 1).coerceAtLeast(0),
                    routeEpoch = material.routeEpoch,
                    expiresAt = Instant.ofEpochMilli(expiresAtMs),
                    signature = "pending"
                )
                evidenceRegistry.recordRoute(
                    route = value,
                    signature = "signed-route-${material.routeEpoch}-" +
                        routeLinks.joinToString { it.peerHello.nodeId }
                ).also {
                    activeRoute = it
                }
            }
        } ?: return null
        mutableSignals.emit(MeshLinkSignal.RouteChanged(route))
        return route
    }

    private fun routeRefreshContextIsCurrent(
        context: RouteRefreshContext,
        nowMs: Long
    ): Boolean = localIdentityIsCurrent(nowMs) &&
        selectedChannel == context.channel &&
        routeEpoch == context.routeEpoch &&
        synchronized(topologyLock) { topologyEpoch.get() == context.topologyEpoch } &&
        groupCipherIsCurrent(context.cipher, context.channel, nowMs)

    private fun schedulePeerExpiry(
        handle: String,
        link: AuthenticatedPeerLink
    ) {
        // Cancelling any earlier watcher leaves one expiry job per handle.
        peerExpiryJobs.remove(handle)?.cancel()
        peerExpiryJobs[handle] = scope.launch {
            while (link.accepted.get()) {
                val current = nowMs()
                if (!link.authenticated.peer.isCurrent(current)) {
                    disconnectInvalidPeer(
                        key = handle,
                        link = link,
                        nowMs = current,
                        cause = MeshLinkSignal.LinkLost.Cause.REVOKED
                    )
                    return@launch
                }
                // Sleeps until the peer's expiry, then checks again. The loop ends once the link
                // is no longer accepted.
                delay(link.authenticated.peer.expiresAtMs - current)
            }
        }
    }

}
