package com.selsatia.dmr.engine.mesh

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred

// Mesh link session: keeps the session request and the route and topology epochs, plus the small
// helper types for pending floor requests, route refresh state and staged authenticated peers.
internal class ProductionAndroidMeshLinkSession(
    private val request: MeshSessionRequest,
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {

    /**
     * Volatile makes each write visible to other threads at once, but a read-then-write such as an
     * increment is not atomic here.
     */
    @Volatile
    private var routeEpoch: Long = 0L
    /**
     * Starts at the request's topology epoch, not zero; AtomicLong lets threads increment or
     * compare-and-set it without a lock.
     */
    internal val topologyEpoch = AtomicLong(request.topologyEpoch)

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

    // An authenticated peer held until it is admitted; closing wipes its link cipher and hello copies.
    internal class StagedAuthenticatedPeer(
        val peerHello: MeshSessionHello,
        val authenticated: MeshAuthenticatedPeerSession,
    ) : AutoCloseable {
        override fun close() {
            authenticated.linkCipher.close()
            peerHello.clearCopies()
        }
    }
}
