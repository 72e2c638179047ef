/*
 * Turns gateway envelopes into deterministic byte strings and SHA-256 hex digests, used for
 * signing and for linking hops. Each encoding starts with its own tag string, then the shared
 * gateway context (the canonical transit bytes plus the gateway fields), then its own fields. Each
 * string or byte array is prefixed by its 4-byte big-endian length. The anchor digest covers only
 * the context, a hop's canonical bytes add that hop's fields without its signature, and the hop
 * digest adds the signature. As a result, each hop's previous digest commits to the signed hop
 * before it.
 */
package com.selsatia.dmr.engine.mesh

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest

/** Canonical encoder for the gateway outer packet and append-only forwarder hop chain. */
object MeshGatewayEnvelopeCodec {
    /** Digest of the gateway context, independent of the hop chain. */
    fun gatewayAnchorDigest(envelope: MeshGatewayEnvelope): String = gatewayAnchorDigest(
        meshEnvelope = envelope.meshEnvelope,
        ingressNetworkId = envelope.ingressNetworkId,
        egressNetworkId = envelope.egressNetworkId,
        bridgeId = envelope.bridgeId,
        gatewaySequence = envelope.gatewaySequence,
        routeEpoch = envelope.routeEpoch,
        timestampMs = envelope.timestampMs,
        expiresAtMs = envelope.expiresAtMs,
        initialGatewayHopLimit = envelope.initialGatewayHopLimit
    )

    /**
     * Takes loose fields, so no envelope object is needed. The anchor leaves out the remaining
     * limit, the path and the hops, so its value does not change as hops are appended.
     */
    fun gatewayAnchorDigest(
        meshEnvelope: MeshTransitEnvelope,
        ingressNetworkId: String,
        egressNetworkId: String,
        bridgeId: String,
        gatewaySequence: Long,
        routeEpoch: Long,
        timestampMs: Long,
        expiresAtMs: Long,
        initialGatewayHopLimit: Int
    ): String {
        val anchor = canonicalBytes { output ->
            output.writeUtf8("LINKD-MESH-GATEWAY-ANCHOR-V2")
            output.writeGatewayContext(meshEnvelope, ingressNetworkId, egressNetworkId, bridgeId, gatewaySequence, routeEpoch, timestampMs, expiresAtMs, initialGatewayHopLimit)
        }
        return anchor.sha256Hex()
    }

    /** Canonical bytes of one forwarder hop, excluding its signature. */
    fun canonicalGatewayHop(envelope: MeshGatewayEnvelope, hop: MeshGatewayHop): ByteArray =
        canonicalBytes { output ->
            output.writeUtf8("LINKD-MESH-GATEWAY-HOP-V2")
            output.writeGatewayContext(
                envelope.meshEnvelope,
                envelope.ingressNetworkId,
                envelope.egressNetworkId,
                envelope.bridgeId,
                envelope.gatewaySequence,
                envelope.routeEpoch,
                envelope.timestampMs,
                envelope.expiresAtMs,
                envelope.initialGatewayHopLimit
            )
            // The path count precedes the ids, so the boundary between the last path entry and the
            // node id that follows is unambiguous.
            output.writeInt(hop.hopIndex)
            output.writeInt(hop.remainingGatewayHopLimit)
            output.writeInt(hop.gatewayPath.size)
            hop.gatewayPath.forEach { output.writeUtf8(it) }
            output.writeUtf8(hop.gatewayNodeId)
            output.writeUtf8(hop.credentialFingerprint)
            // Including the previous digest makes the signed bytes depend on the whole chain
            // before this hop.
            output.writeUtf8(hop.previousChainDigestSha256)
        }

    /**
     * Wraps the unsigned hop bytes as a length-prefixed block and appends the signature, so
     * changing this hop's signature changes the link the next hop must carry.
     */
    fun gatewayHopDigest(envelope: MeshGatewayEnvelope, hop: MeshGatewayHop): String =
        canonicalBytes { output ->
            output.writeUtf8("LINKD-MESH-GATEWAY-HOP-DIGEST-V2")
            output.writeByteArray(canonicalGatewayHop(envelope, hop))
            output.writeUtf8(hop.signatureBase64Url)
        }.sha256Hex()

    /**
     * Full outer-packet encoding: unlike the anchor, it includes the remaining limit and the path,
     * followed by every hop with its signature, in hop order.
     */
    fun canonical(envelope: MeshGatewayEnvelope): ByteArray = canonicalBytes { output ->
        output.writeUtf8("LINKD-MESH-GATEWAY-CHAIN-V2")
        output.writeGatewayContext(
            envelope.meshEnvelope,
            envelope.ingressNetworkId,
            envelope.egressNetworkId,
            envelope.bridgeId,
            envelope.gatewaySequence,
            envelope.routeEpoch,
            envelope.timestampMs,
            envelope.expiresAtMs,
            envelope.initialGatewayHopLimit
        )
        output.writeInt(envelope.remainingGatewayHopLimit)
        output.writeInt(envelope.gatewayPath.size)
        envelope.gatewayPath.forEach { output.writeUtf8(it) }
        output.writeInt(envelope.gatewayHops.size)
        envelope.gatewayHops.forEach { hop ->
            output.writeByteArray(canonicalGatewayHop(envelope, hop))
            output.writeUtf8(hop.signatureBase64Url)
        }
    }

    /**
     * The stream is closed by use before the buffer is read; if a write throws, the exception
     * propagates and no bytes are returned.
     */
    private fun canonicalBytes(block: (DataOutputStream) -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use(block)
        return bytes.toByteArray()
    }

    private fun DataOutputStream.writeGatewayContext(
        meshEnvelope: MeshTransitEnvelope,
        ingressNetworkId: String,
        egressNetworkId: String,
        bridgeId: String,
        gatewaySequence: Long,
        routeEpoch: Long,
        timestampMs: Long,
        expiresAtMs: Long,
        initialGatewayHopLimit: Int
    ) {
        // The transit bytes are nested with a length prefix, so they cannot run into the network
        // id that follows.
        writeByteArray(SecureMeshEnvelopeCodec.canonicalTransit(meshEnvelope))
        writeUtf8(ingressNetworkId)
        writeUtf8(egressNetworkId)
        writeUtf8(bridgeId)
        writeLong(gatewaySequence)
        writeLong(routeEpoch)
        writeLong(timestampMs)
        writeLong(expiresAtMs)
        writeInt(initialGatewayHopLimit)
    }

    /**
     * Each of the 32 digest bytes becomes two lowercase hex digits; the formatter prints a
     * negative byte such as -1 as ff, giving 64 characters.
     */
    private fun ByteArray.sha256Hex() = MessageDigest.getInstance("SHA-256")
        .digest(this)
        .joinToString("") { "%02x".format(it) }

    /**
     * The prefix is the UTF-8 byte count, not the character count: "é" is written with length 2.
     */
    private fun DataOutputStream.writeUtf8(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataOutputStream.writeByteArray(value: ByteArray) {
        writeInt(value.size)
        write(value)
    }
}
