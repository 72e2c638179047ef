/*
 * Prepares the next transit hop before it is signed. canonicalBytes gives the bytes the forwarder
 * signs, and seal appends that same hop, now carrying the signature, to the prior hops to build a
 * MeshTransitEnvelope. Both calls must get the same fingerprint, because the signed bytes include
 * it.
 */
package com.selsatia.dmr.engine.mesh

import java.util.Collections

class MeshTransitEnvelopeDraft(
    val origin: MeshOriginEnvelope,
    val routeEpoch: Long,
    val remainingHopLimit: Int,
    path: List<String>,
    val forwarderNodeId: String,
    val previousChainDigestSha256: String,
    priorHops: List<MeshTransitHop>
) {
    val path: List<String> = Collections.unmodifiableList(ArrayList(path))
    private val priorHops: List<MeshTransitHop> = Collections.unmodifiableList(ArrayList(priorHops))

    fun canonicalBytes(forwarderCredentialFingerprint: String): ByteArray {
        // The hop index equals the number of prior hops, so the first relay gets 0 and the third
        // gets 2. The signature field is blank because no signature exists yet.
        val unsigned = MeshTransitHop(
            hopIndex = priorHops.size,
            remainingHopLimit = remainingHopLimit,
            path = path,
            nodeId = forwarderNodeId,
            credentialFingerprint = forwarderCredentialFingerprint,
            previousChainDigestSha256 = previousChainDigestSha256,
            signatureBase64Url = ""
        )
        return SecureMeshEnvelopeCodec.canonicalTransitHop(origin, routeEpoch, unsigned)
    }

    /**
     * Builds the hop with the same fields used in canonicalBytes, except for the signature.
     */
    fun seal(
        forwarderCredentialFingerprint: String,
        signatureBase64Url: String
    ): MeshTransitEnvelope = MeshTransitEnvelope(
        origin = origin,
        routeEpoch = routeEpoch,
        remainingHopLimit = remainingHopLimit,
        path = path,
        transitHops = priorHops + MeshTransitHop(
            hopIndex = priorHops.size,
            remainingHopLimit = remainingHopLimit,
            path = path,
            nodeId = forwarderNodeId,
            credentialFingerprint = forwarderCredentialFingerprint,
            previousChainDigestSha256 = previousChainDigestSha256,
            signatureBase64Url = signatureBase64Url
        )
    )
}
