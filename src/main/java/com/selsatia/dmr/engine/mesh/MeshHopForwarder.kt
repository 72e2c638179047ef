/*
 * Builds transit envelope drafts that carry an origin envelope across the mesh one hop at a time.
 * originate starts the chain at the source node with the origin's full hop limit and an anchor
 * digest from SecureMeshEnvelopeCodec. prepareForward extends an already authenticated envelope by
 * one hop toward the next node. Each draft's previousChainDigestSha256 links it to the step
 * before. Any failed check comes back as a failed Result with its message, not as a thrown
 * exception.
 */
package com.selsatia.dmr.engine.mesh

object MeshHopForwarder {
    fun originate(
        origin: MeshOriginEnvelope,
        routeEpoch: Long,
    ): Result<MeshTransitEnvelopeDraft> = runCatching {
        require(routeEpoch >= 1L) { "MESH_ROUTE_EPOCH_INVALID" }
        MeshTransitEnvelopeDraft(
            origin = origin,
            routeEpoch = routeEpoch,
            remainingHopLimit = origin.initialHopLimit,
            path = listOf(origin.sourceNodeId),
            forwarderNodeId = origin.sourceNodeId,
            previousChainDigestSha256 = SecureMeshEnvelopeCodec.transitAnchorDigest(origin, routeEpoch),
            priorHops = emptyList(),
        )
    }

    fun prepareForward(
        authenticated: AuthenticatedMeshEnvelope,
        currentNodeId: String,
        nextNodeId: String,
    ): Result<MeshTransitEnvelopeDraft> = runCatching {
        val envelope = authenticated.envelope
        // Only the node named as forwarder, which must also be the last node on the path, may
        // extend the envelope.
        require(currentNodeId == envelope.forwarderNodeId && currentNodeId == envelope.path.last()) {
            "MESH_FORWARDER_MISMATCH"
        }
        require(validNodeId(nextNodeId)) { "MESH_NEXT_HOP_INVALID" }
        // A node already on the path is rejected. For example, with path [A, B], B cannot forward
        // back to A.
        require(nextNodeId !in envelope.path) { "MESH_PATH_LOOP_REJECTED" }
        require(envelope.remainingHopLimit > 0) { "MESH_HOP_LIMIT_EXHAUSTED" }
        MeshTransitEnvelopeDraft(
            origin = envelope.origin,
            routeEpoch = envelope.routeEpoch,
            remainingHopLimit = envelope.remainingHopLimit - 1,
            path = envelope.path + nextNodeId,
            forwarderNodeId = nextNodeId,
            previousChainDigestSha256 = authenticated.finalChainDigestSha256,
            priorHops = envelope.transitHops,
        )
    }
}
