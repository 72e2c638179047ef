package com.selsatia.dmr.engine.mesh

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal class ProductionAndroidMeshLinkSession(
    internal val nowMs: () -> Long
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    internal val authenticatedLinks = ConcurrentHashMap<String, AuthenticatedPeerLink>()

    private val identities = ConcurrentHashMap<String, LiveMeshVerifiedIdentity>()

    internal val topologyEpoch = AtomicLong(0L)

    internal val topologyLock = Any()

    override suspend fun acceptAuthenticatedPeer(advertisement: MeshPeerAdvertisement): Result<Unit> =
        runCatching {
            checkIdentityCurrent()
            val link = authenticatedLinks.values.firstOrNull {
                it.peerHello.nodeId == advertisement.peerId
            } ?: throw IllegalStateException("MESH_ACCEPTED_PEER_NOT_CONNECTED")
            // Matching the node ID is not enough; the stored advertisement must equal the offered
            // one.
            if (link.advertisement != advertisement) {
                throw IllegalStateException("MESH_ACCEPTED_PEER_BINDING_INVALID")
            }
            if (!link.authenticated.peer.isCurrent(nowMs())) {
                throw IllegalStateException("MESH_ACCEPTED_PEER_EXPIRED")
            }
            if (link.peerHello.credentialFingerprint !in identities) {
                throw IllegalStateException("MESH_ACCEPTED_PEER_IDENTITY_NOT_CACHED")
            }
            synchronized(topologyLock) {
                // The lookup ran outside the lock, so this handle's link may since have been
                // replaced or removed; reference identity rejects a stale copy.
                if (authenticatedLinks[link.discovered.handle] !== link) {
                    throw IllegalStateException("MESH_ACCEPTED_PEER_TOPOLOGY_STALE")
                }
                // The flag flips only once, so repeated accepts of one link advance the epoch a
                // single time.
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
}
