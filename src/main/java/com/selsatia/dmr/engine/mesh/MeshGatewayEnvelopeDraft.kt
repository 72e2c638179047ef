/*
 * Assembles the next forwarder hop and returns a new gateway envelope with that hop appended after
 * the prior ones. A caller first gets the bytes to sign from canonicalBytes, signs them, then
 * calls seal with the same fingerprint and the signature. Because the hop encoding omits the
 * signature, both calls produce identical signed bytes.
 */
package com.selsatia.dmr.engine.mesh

import java.util.Collections

/**
 * Builder for one new forwarder hop. [seal] returns a new [MeshGatewayEnvelope] with the hop
 * appended to the prior hops rather than mutating the inbound chain.
 */
class MeshGatewayEnvelopeDraft(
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
    val forwarderGatewayNodeId: String,
    val previousChainDigestSha256: String,
    priorHops: List<MeshGatewayHop>
) {
    val gatewayPath: List<String> = Collections.unmodifiableList(gatewayPath.toList())
    /**
     * Copied so that sealed envelopes do not see later changes to the caller's list.
     */
    private val priorHops: List<MeshGatewayHop> = Collections.unmodifiableList(priorHops.toList())

    /** Canonical bytes of the new hop, built with an empty signature. */
    fun canonicalBytes(forwarderCredentialFingerprint: String): ByteArray =
        seal(forwarderCredentialFingerprint = forwarderCredentialFingerprint, signatureBase64Url = "").let { envelope ->
            MeshGatewayEnvelopeCodec.canonicalGatewayHop(envelope, envelope.gatewayHops.last())
        }

    /**
     * Validation accepts the result only if the remaining limit equals initial minus the prior hop
     * count and the path ends with the forwarder id. previousChainDigestSha256 must be the anchor
     * digest when there are no prior hops, or the digest of the last prior hop otherwise. Nothing
     * here enforces these rules.
     */
    fun seal(forwarderCredentialFingerprint: String, signatureBase64Url: String): MeshGatewayEnvelope {
        val newHop = hop(forwarderCredentialFingerprint, signatureBase64Url)
        return MeshGatewayEnvelope(
            meshEnvelope = meshEnvelope,
            ingressNetworkId = ingressNetworkId,
            egressNetworkId = egressNetworkId,
            bridgeId = bridgeId,
            gatewaySequence = gatewaySequence,
            routeEpoch = routeEpoch,
            timestampMs = timestampMs,
            expiresAtMs = expiresAtMs,
            initialGatewayHopLimit = initialGatewayHopLimit,
            remainingGatewayHopLimit = remainingGatewayHopLimit,
            gatewayPath = gatewayPath,
            gatewayHops = priorHops + newHop
        )
    }

    /**
     * hopIndex is the prior hop count, so the first hop gets 0; the new hop shares the draft's
     * path and remaining limit with the envelope.
     */
    private fun hop(forwarderCredentialFingerprint: String, signatureBase64Url: String) = MeshGatewayHop(
        hopIndex = priorHops.size,
        remainingGatewayHopLimit = remainingGatewayHopLimit,
        gatewayPath = gatewayPath,
        gatewayNodeId = forwarderGatewayNodeId,
        credentialFingerprint = forwarderCredentialFingerprint,
        previousChainDigestSha256 = previousChainDigestSha256,
        signatureBase64Url = signatureBase64Url
    )
}
