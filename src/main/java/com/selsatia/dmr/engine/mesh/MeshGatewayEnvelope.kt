/*
 * Carries a transit envelope across a network boundary together with a signed chain of forwarder
 * hops, and checks that chain's shape and linkage. The envelope exposes the last hop's node,
 * fingerprint and signature as the current forwarder. validateGatewayStructure first rejects bad
 * context fields with STRUCTURE_INVALID. It then walks the hops in order, requiring each hop's
 * previous digest to equal the anchor digest for hop 0, or the digest of the hop before it, both
 * computed by MeshGatewayEnvelopeCodec. A null result means every check passed.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.util.Collections

/**
 * Sealed cross-network mesh envelope with an append-only gateway forwarder chain.
 *
 * The forwarder fields describe only the most recent hop; empty when there are no hops.
 */
class MeshGatewayEnvelope(
    val meshEnvelope: MeshTransitEnvelope,
    val ingressNetworkId: String,
    val egressNetworkId: String,
    val bridgeId: String,
    val gatewaySequence: Long,
    val routeEpoch: Long,
    val timestampMs: Long,
    val expiresAtMs: Long,
    val initialGatewayHopLimit: Int,
    val remainingGatewayHopLimit: Int,
    gatewayPath: List<String>,
    gatewayHops: List<MeshGatewayHop>
) {
    /**
     * Copies are taken here, so a caller that later changes its own list cannot change this
     * envelope or the digests computed from it.
     */
    val gatewayPath: List<String> = Collections.unmodifiableList(gatewayPath.toList())
    val gatewayHops: List<MeshGatewayHop> = Collections.unmodifiableList(gatewayHops.toList())

    /**
     * With no hops, all three forwarder fields become empty strings, and validation rejects such
     * an envelope through its empty-hops check.
     */
    val forwarderGatewayNodeId: String = gatewayHops.lastOrNull()?.gatewayNodeId.orEmpty()
    val forwarderCredentialFingerprint: String = gatewayHops.lastOrNull()?.credentialFingerprint.orEmpty()
    val signatureBase64Url: String = gatewayHops.lastOrNull()?.signatureBase64Url.orEmpty()

    val originalSourceRadioId: Int get() = meshEnvelope.origin.sourceRadioId
    val originalCallType: CommunicationCallType get() = meshEnvelope.origin.callType
    val originalDestinationTalkgroupId: Int? get() = meshEnvelope.origin.destinationTalkgroupId
    val originalDestinationRadioId: Int? get() = meshEnvelope.origin.destinationRadioId
}

internal fun validateGatewayStructure(
    envelope: MeshGatewayEnvelope
): MeshGatewayValidationCode? {
    // The path length ties the hop budget to the hops taken: with an initial limit of 4 and 2
    // remaining, the path must hold exactly 3 distinct node ids. The ingress network must also
    // equal the origin network of the wrapped envelope and differ from the egress network.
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
    if (envelope.gatewayHops.size != envelope.gatewayPath.size) {
        return MeshGatewayValidationCode.GATEWAY_CHAIN_INVALID
    }

    var expectedDigest = MeshGatewayEnvelopeCodec.gatewayAnchorDigest(envelope)
    envelope.gatewayHops.forEachIndexed { index, hop ->
        val expectedPath = envelope.gatewayPath.subList(0, index + 1)
        // Hop i must carry a remaining limit of initial minus i, so for an initial limit of 4,
        // hops 0 to 2 carry 4, 3 and 2. It must also carry the path prefix that ends at its own
        // node. Since the next expected digest hashes this hop together with its signature,
        // altering or reordering any earlier hop breaks every later link.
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

    // Binds the envelope-level remaining limit and path to what the last signed hop declared.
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

/**
 * Matches the 64 lowercase hex characters produced by the codec's SHA-256 hex encoding.
 */
private val GATEWAY_SHA256_REGEX = Regex("^[a-f0-9]{64}$")
