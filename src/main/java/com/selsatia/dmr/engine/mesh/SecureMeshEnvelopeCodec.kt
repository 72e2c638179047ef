/*
 * Builds fixed byte encodings of mesh origin, transit hop and transit chain envelopes, plus
 * lowercase SHA-256 hex digests over some of them. Every encoding opens with its own tag string.
 * Strings are written as UTF-8 with a byte-count prefix, numbers are written big-endian through
 * DataOutputStream, and nested encodings are embedded as length-prefixed blocks. The object holds
 * no state, so calls can come in any order.
 */
package com.selsatia.dmr.engine.mesh

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest

/**
 * Defines one deterministic byte encoding for every field that is signed or
 * anchored.
 */
object SecureMeshEnvelopeCodec {
    /**
     * The field order is part of the format, so reordering fields changes the bytes and any
     * signature or digest taken over them. Enum names are written as text, so renaming an enum
     * constant also changes the encoding.
     */
    fun canonicalOrigin(origin: MeshOriginEnvelope): ByteArray =
        canonicalBytes {
            writeUtf8("LINKD-MESH-ORIGIN-V1")
            writeInt(origin.protocolVersion)
            writeUtf8(origin.networkId)
            writeUtf8(origin.messageId)
            writeUtf8(origin.callId)
            writeUtf8(origin.sourceNodeId)
            writeInt(origin.sourceRadioId)
            writeUtf8(origin.callType.name)
            // A flag byte comes first, so null writes only a false byte while 7 writes a true byte
            // followed by four bytes.
            writeNullableInt(origin.destinationTalkgroupId)
            writeNullableInt(origin.destinationRadioId)
            writeUtf8(origin.messageKind.name)
            writeLong(origin.sequence)
            writeLong(origin.timestampMs)
            writeLong(origin.expiresAtMs)
            writeInt(origin.initialHopLimit)
            writeUtf8(origin.payloadSha256)
            writeUtf8(origin.signerCredentialFingerprint)
        }

    /**
     * Ties the origin bytes, the origin signature and the route epoch into one 64-character hex
     * digest.
     */
    fun transitAnchorDigest(
        origin: MeshOriginEnvelope,
        routeEpoch: Long,
    ): String = sha256Hex(
        canonicalBytes {
            writeUtf8("LINKD-MESH-TRANSIT-ANCHOR-V2")
            writeByteArray(canonicalOrigin(origin))
            writeUtf8(origin.signatureBase64Url)
            writeLong(routeEpoch)
        },
    )

    /**
     * Includes the origin and the epoch, so a hop encoding belongs to one origin and epoch. The
     * hop's own signature is left out here and is appended by transitHopDigest and
     * canonicalTransit.
     */
    fun canonicalTransitHop(
        origin: MeshOriginEnvelope,
        routeEpoch: Long,
        hop: MeshTransitHop,
    ): ByteArray = canonicalBytes {
        writeUtf8("LINKD-MESH-TRANSIT-HOP-V2")
        writeByteArray(canonicalOrigin(origin))
        writeUtf8(origin.signatureBase64Url)
        writeLong(routeEpoch)
        writeInt(hop.hopIndex)
        writeInt(hop.remainingHopLimit)
        // The element count tells a reader where the path ends and nodeId begins.
        writeInt(hop.path.size)
        hop.path.forEach { writeUtf8(it) }
        writeUtf8(hop.nodeId)
        writeUtf8(hop.credentialFingerprint)
        writeUtf8(hop.previousChainDigestSha256)
    }

    fun transitHopDigest(
        origin: MeshOriginEnvelope,
        routeEpoch: Long,
        hop: MeshTransitHop,
    ): String = sha256Hex(
        canonicalBytes {
            writeUtf8("LINKD-MESH-TRANSIT-HOP-DIGEST-V2")
            writeByteArray(canonicalTransitHop(origin, routeEpoch, hop))
            writeUtf8(hop.signatureBase64Url)
        },
    )

    fun canonicalTransit(envelope: MeshTransitEnvelope): ByteArray = canonicalBytes {
        writeUtf8("LINKD-MESH-TRANSIT-CHAIN-V2")
        writeByteArray(canonicalOrigin(envelope.origin))
        writeUtf8(envelope.origin.signatureBase64Url)
        writeLong(envelope.routeEpoch)
        writeInt(envelope.remainingHopLimit)
        writeInt(envelope.path.size)
        envelope.path.forEach { writeUtf8(it) }
        writeInt(envelope.transitHops.size)
        // The full origin encoding is repeated inside every hop, so the output grows with the hop
        // count times the origin size.
        envelope.transitHops.forEach { hop ->
            writeByteArray(canonicalTransitHop(envelope.origin, envelope.routeEpoch, hop))
            writeUtf8(hop.signatureBase64Url)
        }
    }

    private fun canonicalBytes(block: CanonicalWriter.() -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream()
        // Closing the stream through use flushes it before toByteArray reads the buffer.
        DataOutputStream(bytes).use { output -> CanonicalWriter(output).block() }
        return bytes.toByteArray()
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // With %02x a negative byte is formatted as unsigned, so -1 gives "ff". A 32-byte digest
        // therefore gives 64 characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private class CanonicalWriter(private val output: DataOutputStream) {
        fun writeInt(value: Int) = output.writeInt(value)

        fun writeLong(value: Long) = output.writeLong(value)

        fun writeNullableInt(value: Int?) {
            output.writeBoolean(value != null)
            value?.let { output.writeInt(it) }
        }

        fun writeUtf8(value: String) {
            // The prefix counts bytes, not characters, so "é" is prefixed with 2.
            val bytes = value.toByteArray(Charsets.UTF_8)
            output.writeInt(bytes.size)
            output.write(bytes)
        }

        fun writeByteArray(value: ByteArray) {
            // The length prefix marks where an embedded encoding ends and the next field begins.
            output.writeInt(value.size)
            output.write(value)
        }
    }
}
