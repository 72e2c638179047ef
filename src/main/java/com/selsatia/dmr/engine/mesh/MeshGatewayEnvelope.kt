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
     * Both lists are copied and then wrapped, so later edits to the caller's lists cannot change
     * the chain that gets encoded or signed.
     */
    val gatewayPath: List<String> = Collections.unmodifiableList(gatewayPath.toList())
    val gatewayHops: List<MeshGatewayHop> = Collections.unmodifiableList(gatewayHops.toList())

    /**
     * These fields read the last hop, so they describe only the latest forwarder. With no hops
     * they are "" rather than null.
     */
    val forwarderGatewayNodeId: String = gatewayHops.lastOrNull()?.gatewayNodeId.orEmpty()
    val forwarderCredentialFingerprint: String = gatewayHops.lastOrNull()?.credentialFingerprint.orEmpty()
    val signatureBase64Url: String = gatewayHops.lastOrNull()?.signatureBase64Url.orEmpty()

    val originalSourceRadioId: Int get() = meshEnvelope.origin.sourceRadioId
    val originalCallType: CommunicationCallType get() = meshEnvelope.origin.callType
    val originalDestinationTalkgroupId: Int? get() = meshEnvelope.origin.destinationTalkgroupId
    val originalDestinationRadioId: Int? get() = meshEnvelope.origin.destinationRadioId
}
