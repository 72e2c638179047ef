/*
 * Holds a relayed mesh frame: the origin envelope, route epoch, hop limit and path, plus the
 * ordered transit hops. The last hop in that list supplies the forwarder fields.
 */
package com.selsatia.dmr.engine.mesh

import java.util.Collections

/** Immutable relay frame; the forwarder fields mirror the last transit hop. */
class MeshTransitEnvelope(
    val origin: MeshOriginEnvelope,
    val routeEpoch: Long,
    val remainingHopLimit: Int,
    path: List<String>,
    transitHops: List<MeshTransitHop>
) {
    val path: List<String> = Collections.unmodifiableList(ArrayList(path))
    val transitHops: List<MeshTransitHop> = Collections.unmodifiableList(ArrayList(transitHops))
    /**
     * With no transit hops, all three forwarder fields are empty strings.
     */
    val forwarderNodeId: String = this.transitHops.lastOrNull()?.nodeId.orEmpty()
    val forwarderCredentialFingerprint: String = this.transitHops.lastOrNull()?.credentialFingerprint.orEmpty()
    val forwarderSignatureBase64Url: String = this.transitHops.lastOrNull()?.signatureBase64Url.orEmpty()
}
