package com.selsatia.dmr.engine.mesh

/**
 * Returns null when the envelope and its hop chain agree, otherwise the code of the first failed
 * check group.
 */
internal fun validateGatewayStructure(
    envelope: MeshGatewayEnvelope
): MeshGatewayValidationCode? {
    // The path holds one node per hop used plus the ingress node. For example, an initial limit of
    // 4 and 2 remaining needs exactly 3 distinct nodes.
    if (
        !validNetworkId(envelope.ingressNetworkId) ||
        !validNetworkId(envelope.egressNetworkId) ||
        envelope.ingressNetworkId == envelope.egressNetworkId ||
        envelope.ingressNetworkId != envelope.meshEnvelope.origin.networkId ||
        !validOpaqueId(envelope.bridgeId) ||
        envelope.gatewaySequence < 0 ||
        envelope.routeEpoch < 1 ||
        envelope.timestampMs < 0 ||
        envelope.expiresAtMs <= envelope.timestampMs ||
        envelope.initialGatewayHopLimit !in 1..16 ||
        envelope.remainingGatewayHopLimit !in 0..envelope.initialGatewayHopLimit ||
        envelope.gatewayPath.isEmpty() ||
        envelope.gatewayPath.size !=
            envelope.initialGatewayHopLimit - envelope.remainingGatewayHopLimit + 1 ||
        envelope.gatewayPath.any { !validNodeId(it) } ||
        envelope.gatewayPath.toSet().size != envelope.gatewayPath.size ||
        envelope.gatewayHops.isEmpty()
    ) {
        return MeshGatewayValidationCode.STRUCTURE_INVALID
    }
    // Each gateway node in the path must have exactly one signed hop.
    if (envelope.gatewayHops.size != envelope.gatewayPath.size) {
        return MeshGatewayValidationCode.GATEWAY_CHAIN_INVALID
    }

    // Hop 0 links to the anchor digest, and every later hop links to the digest of the hop before
    // it.
    var expectedDigest = MeshGatewayEnvelopeCodec.gatewayAnchorDigest(envelope)
    envelope.gatewayHops.forEachIndexed { index, hop ->
        val expectedPath = envelope.gatewayPath.subList(0, index + 1)
        // Hop i spends i of the limit and carries the first i+1 path nodes, ending with its own
        // node.
        if (
            hop.hopIndex != index ||
            hop.remainingGatewayHopLimit !=
                envelope.initialGatewayHopLimit - index ||
            hop.remainingGatewayHopLimit !in
                0..envelope.initialGatewayHopLimit ||
            hop.gatewayPath != expectedPath ||
            hop.gatewayNodeId != expectedPath.last() ||
            !validNodeId(hop.gatewayNodeId) ||
            !validFingerprint(hop.credentialFingerprint) ||
            !GATEWAY_SHA256_REGEX.matches(hop.previousChainDigestSha256) ||
            hop.previousChainDigestSha256 != expectedDigest ||
            !validSignatureTextBounds(hop.signatureBase64Url)
        ) {
            return MeshGatewayValidationCode.GATEWAY_CHAIN_INVALID
        }
        expectedDigest = MeshGatewayEnvelopeCodec.gatewayHopDigest(envelope, hop)
    }

    // The last hop must restate the envelope's own limit and path.
    val finalHop = envelope.gatewayHops.last()
    if (
        finalHop.remainingGatewayHopLimit != envelope.remainingGatewayHopLimit ||
        finalHop.gatewayPath != envelope.gatewayPath ||
        finalHop.gatewayNodeId != envelope.gatewayPath.last()
    ) {
        return MeshGatewayValidationCode.GATEWAY_CHAIN_INVALID
    }
    return null
}

private val GATEWAY_SHA256_REGEX = Regex("^[a-f0-9]{64}$")
