/*
 * Builds drafts of gateway envelopes that carry an authenticated mesh envelope from its origin
 * network to another network. originate checks the bridge parameters and starts a draft whose
 * chain is anchored by a digest over them. prepareForward extends an authenticated gateway
 * envelope by one hop. Both wrap their checks in runCatching, so a failed require returns a
 * failure that carries its code.
 */
package com.selsatia.dmr.engine.mesh

/**
 * Bounded deterministic gateway envelope operations.
 */
internal object MeshGatewayBridgeCore {
    /**
     * The first draft starts with its remaining hop limit equal to its initial limit, and the
     * gateway node is both the only path entry and the forwarder.
     */
    fun originate(
        authenticatedMeshEnvelope: AuthenticatedMeshEnvelope,
        ingressNetworkId: String,
        egressNetworkId: String,
        bridgeId: String,
        gatewayNodeId: String,
        gatewaySequence: Long,
        routeEpoch: Long,
        timestampMs: Long,
        expiresAtMs: Long,
        gatewayHopLimit: Int,
    ): Result<MeshGatewayEnvelopeDraft> = runCatching {
        val envelope = authenticatedMeshEnvelope.envelope
        require(ingressNetworkId == envelope.origin.networkId) {
            "MESH_GATEWAY_INGRESS_SCOPE_MISMATCH"
        }
        require(validNetworkId(egressNetworkId) && egressNetworkId != ingressNetworkId) {
            "MESH_GATEWAY_EGRESS_INVALID"
        }
        require(validOpaqueId(bridgeId)) { "MESH_GATEWAY_BRIDGE_ID_INVALID" }
        require(validNodeId(gatewayNodeId)) { "MESH_GATEWAY_NODE_INVALID" }
        require(gatewaySequence >= 0) { "MESH_GATEWAY_SEQUENCE_INVALID" }
        require(routeEpoch >= 1) { "MESH_GATEWAY_ROUTE_EPOCH_INVALID" }
        require(timestampMs >= 0 && expiresAtMs > timestampMs) { "MESH_GATEWAY_TIME_INVALID" }
        // A gateway may shorten the origin's lifetime but not extend it; an expiry equal to the
        // origin's expiry passes.
        require(expiresAtMs <= envelope.origin.expiresAtMs) {
            "MESH_GATEWAY_CANNOT_EXTEND_ORIGIN_EXPIRY"
        }
        // Gateway hop limit must lie in 1..16.
        require(1 <= gatewayHopLimit && gatewayHopLimit < 17) {
            "MESH_GATEWAY_HOP_LIMIT_INVALID"
        }

        // The anchor digest covers the mesh envelope and every bridge parameter, and it serves as
        // the previous chain digest of the first draft, since no hop precedes it.
        val anchor = MeshGatewayEnvelopeCodec.gatewayAnchorDigest(
            meshEnvelope = envelope,
            ingressNetworkId = ingressNetworkId,
            egressNetworkId = egressNetworkId,
            bridgeId = bridgeId,
            gatewaySequence = gatewaySequence,
            routeEpoch = routeEpoch,
            timestampMs = timestampMs,
            expiresAtMs = expiresAtMs,
            initialGatewayHopLimit = gatewayHopLimit,
        )
        MeshGatewayEnvelopeDraft(
            meshEnvelope = envelope,
            ingressNetworkId = ingressNetworkId,
            egressNetworkId = egressNetworkId,
            bridgeId = bridgeId,
            gatewaySequence = gatewaySequence,
            routeEpoch = routeEpoch,
            timestampMs = timestampMs,
            expiresAtMs = expiresAtMs,
            initialGatewayHopLimit = gatewayHopLimit,
            remainingGatewayHopLimit = gatewayHopLimit,
            gatewayPath = listOf(gatewayNodeId),
            forwarderGatewayNodeId = gatewayNodeId,
            previousChainDigestSha256 = anchor,
            priorHops = emptyList(),
        )
    }

    fun prepareForward(
        authenticated: AuthenticatedMeshGatewayEnvelope,
        currentGatewayNodeId: String,
        nextGatewayNodeId: String,
    ): Result<MeshGatewayEnvelopeDraft> = runCatching {
        val envelope = authenticated.envelope
        // Only the node recorded as forwarder, which must also be the last path entry, may prepare
        // the next hop; an empty path makes last() throw, and runCatching turns that into a
        // failure too.
        require(currentGatewayNodeId == envelope.forwarderGatewayNodeId &&
            currentGatewayNodeId == envelope.gatewayPath.last()) {
            "MESH_GATEWAY_FORWARDER_MISMATCH"
        }
        require(validNodeId(nextGatewayNodeId)) { "MESH_GATEWAY_NEXT_HOP_INVALID" }
        // Refusing any node already on the path stops a route from revisiting a gateway; for
        // example, a path of A then B refuses both A and B as the next node.
        require(!envelope.gatewayPath.contains(nextGatewayNodeId)) {
            "MESH_GATEWAY_LOOP_REJECTED"
        }
        // With a limit of 3, three forwards take the remaining limit from 3 to 0 and a fourth
        // fails, so the path holds at most four nodes.
        require(envelope.remainingGatewayHopLimit > 0) {
            "MESH_GATEWAY_HOP_LIMIT_EXHAUSTED"
        }
        MeshGatewayEnvelopeDraft(
            meshEnvelope = envelope.meshEnvelope,
            ingressNetworkId = envelope.ingressNetworkId,
            egressNetworkId = envelope.egressNetworkId,
            bridgeId = envelope.bridgeId,
            gatewaySequence = envelope.gatewaySequence,
            routeEpoch = envelope.routeEpoch,
            timestampMs = envelope.timestampMs,
            expiresAtMs = envelope.expiresAtMs,
            initialGatewayHopLimit = envelope.initialGatewayHopLimit,
            remainingGatewayHopLimit = envelope.remainingGatewayHopLimit - 1,
            gatewayPath = envelope.gatewayPath + nextGatewayNodeId,
            forwarderGatewayNodeId = nextGatewayNodeId,
            previousChainDigestSha256 =
                authenticated.finalGatewayChainDigestSha256,
            priorHops = envelope.gatewayHops,
        )
    }
}
