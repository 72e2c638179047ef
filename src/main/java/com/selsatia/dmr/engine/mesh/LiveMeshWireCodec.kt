/*
 * Serializes signed live mesh frames into a length-prefixed binary form and parses that form back,
 * accepting only byte strings that re-encode identically. Each field is one of four things: a
 * big-endian int, a big-endian long, a flag-prefixed optional int, or a 4-byte length followed by
 * raw bytes, with UTF-8 strings written as byte fields. Each hop's canonical bytes embed the
 * canonical origin and the origin signature. The digest functions pass tagged canonical bytes plus
 * signatures to sha256HexWire. Decoding enforces a size cap per field and reports failure through
 * a Result rather than throwing.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object LiveMeshWireCodec {
    /**
     * Each hop is written as its canonical bytes and then its signature, so an encoded frame
     * repeats the origin and origin signature once per hop.
     */
    fun encode(frame: LiveMeshWireFrame): ByteArray = canonicalBytes { output ->
        output.bytes(canonicalOrigin(frame.origin))
        output.bytes(frame.payload)
        output.bytes(frame.originSignatureDer)
        output.int(frame.hops.size)
        frame.hops.forEach { hop ->
            output.bytes(canonicalHop(frame.origin, frame.originSignatureDer, hop))
            output.bytes(hop.signatureDer)
        }
    }

    fun decode(encoded: ByteArray): Result<LiveMeshWireFrame> = runCatching {
        // Accepts 200 to 98304 bytes. Failed requires, reads past the end and unknown enum names
        // all become a failed Result through runCatching.
        require(encoded.size in 200 until 98305) {
            "MESH_WIRE_ENCODING_INVALID"
        }
        val input = DataInputStream(ByteArrayInputStream(encoded))
        val encodedOrigin = input.bytes(2048)
        val origin = decodeOrigin(encodedOrigin)
        val payload = input.bytes(73728)
        val originSignature = input.bytes(72)
        val hopCount = input.readInt()
        // Allows 1 to 33 hops, so a frame with no hops, whose last-hop getters would throw, never
        // decodes.
        require(hopCount in 1 until 34)
        val hops = List(hopCount) {
            val encodedHop = input.bytes(12288)
            val signature = input.bytes(72)
            // decodeHop discards the origin and signature copies inside each hop. The final
            // re-encode check is what ties them to this frame's origin.
            decodeHop(encodedHop, signature).also {
                encodedHop.fill(0)
                signature.fill(0)
            }
        }
        require(input.available() == 0)
        LiveMeshWireFrame(origin, payload, originSignature, hops).also {
            // The frame constructor has already copied payload and signature, so zeroing these
            // decode buffers leaves the frame's values intact.
            payload.fill(0)
            originSignature.fill(0)
            // Only the canonical encoding of a frame is accepted.
            require(encode(it).contentEquals(encoded)) { "MESH_WIRE_ENCODING_NONCANONICAL" }
        }
    }

    fun canonicalOrigin(origin: LiveMeshWireOrigin): ByteArray = canonicalBytes { output ->
        output.utf8("LINKD-LIVE-MESH-ORIGIN-V1")
        output.int(origin.protocolVersion)
        output.utf8(origin.networkId)
        output.utf8(origin.messageId)
        output.utf8(origin.callId)
        output.utf8(origin.sourceNodeId)
        output.int(origin.sourceRadioId)
        output.utf8(origin.callType.name)
        output.nullableInt(origin.destinationTalkgroupId)
        output.nullableInt(origin.destinationRadioId)
        output.utf8(origin.channelId)
        output.utf8(origin.type.name)
        output.long(origin.sequence)
        output.long(origin.timestampMs)
        output.long(origin.expiresAtMs)
        output.int(origin.initialHopLimit)
        output.long(origin.routeEpoch)
        output.utf8(origin.payloadSha256)
        output.utf8(origin.credentialFingerprint)
    }

    /**
     * Binds a hop to the exact origin bytes, the origin signature and the previous digest, so the
     * same hop fields under a different origin give different bytes.
     */
    fun canonicalHop(origin: LiveMeshWireOrigin, originSignature: ByteArray, hop: LiveMeshTransitHop): ByteArray =
        canonicalBytes { output ->
            output.utf8("LINKD-LIVE-MESH-HOP-V1")
            output.bytes(canonicalOrigin(origin))
            output.bytes(originSignature)
            output.utf8(hop.nodeId)
            output.utf8(hop.credentialFingerprint)
            output.int(hop.remainingHopLimit)
            output.int(hop.path.size)
            hop.path.forEach { output.utf8(it) }
            output.utf8(hop.previousDigestSha256)
        }

    /**
     * The leading tag keeps this digest's input distinct from the hop digest's input even when the
     * remaining bytes coincide.
     */
    fun originDigest(origin: LiveMeshWireOrigin, signature: ByteArray): String = sha256HexWire(canonicalBytes { output ->
        output.utf8("LINKD-LIVE-MESH-ORIGIN-DIGEST-V1")
        output.bytes(canonicalOrigin(origin))
        output.bytes(signature)
    })

    fun hopDigest(origin: LiveMeshWireOrigin, originSignature: ByteArray, hop: LiveMeshTransitHop): String = sha256HexWire(canonicalBytes { output ->
        output.utf8("LINKD-LIVE-MESH-HOP-DIGEST-V1")
        output.bytes(canonicalHop(origin, originSignature, hop))
        output.bytes(hop.signatureDer)
    })

    private fun decodeOrigin(encoded: ByteArray): LiveMeshWireOrigin {
        val input = DataInputStream(ByteArrayInputStream(encoded))
        require(input.utf8(64) == "LINKD-LIVE-MESH-ORIGIN-V1")
        return LiveMeshWireOrigin(
            protocolVersion = input.readInt(), networkId = input.utf8(128), messageId = input.utf8(128),
            callId = input.utf8(128), sourceNodeId = input.utf8(128), sourceRadioId = input.readInt(),
            callType = CommunicationCallType.valueOf(input.utf8(32)),
            destinationTalkgroupId = input.nullableInt(), destinationRadioId = input.nullableInt(),
            channelId = input.utf8(256), type = LiveMeshWireType.valueOf(input.utf8(32)),
            sequence = input.readLong(), timestampMs = input.readLong(), expiresAtMs = input.readLong(),
            initialHopLimit = input.readInt(), routeEpoch = input.readLong(), payloadSha256 = input.utf8(64),
            credentialFingerprint = input.utf8(64)
        ).also {
            require(input.available() == 0)
            // Re-encoding and comparing rejects inputs that parse but differ from the canonical
            // form, such as a presence flag byte of 2 that readBoolean still reads as true.
            require(canonicalOrigin(it).contentEquals(encoded))
        }
    }

    private fun decodeHop(encoded: ByteArray, signature: ByteArray): LiveMeshTransitHop {
        val input = DataInputStream(ByteArrayInputStream(encoded))
        require(input.utf8(64) == "LINKD-LIVE-MESH-HOP-V1")
        // Reads past the embedded origin (up to 2048 bytes) and origin signature (up to 72 bytes),
        // zeroing those copies.
        input.bytes(2048).fill(0)
        input.bytes(72).fill(0)
        val nodeId = input.utf8(128)
        val credentialFingerprint = input.utf8(64)
        val remainingHopLimit = input.readInt()
        val pathSize = input.readInt()
        require(pathSize in 1 until 34)
        val path = List(pathSize) { input.utf8(128) }
        val previousDigest = input.utf8(64)
        require(input.available() == 0)
        return LiveMeshTransitHop(
            nodeId = nodeId, credentialFingerprint = credentialFingerprint,
            remainingHopLimit = remainingHopLimit, path = path,
            previousDigestSha256 = previousDigest, signatureDer = signature
        )
    }

    private fun canonicalBytes(block: (WireOutput) -> Unit): ByteArray = ByteArrayOutputStream().also {
        // use closes the DataOutputStream, which flushes it before toByteArray reads the buffer.
        DataOutputStream(it).use { output -> block(WireOutput(output)) }
    }.toByteArray()

    private fun DataInputStream.bytes(maximum: Int): ByteArray {
        val size = readInt()
        // A length prefix above the cap or beyond the remaining input fails before any array is
        // allocated; for example, 5000 with a cap of 2048 is rejected.
        require(size in 0..maximum && size <= available())
        return ByteArray(size).also { readFully(it) }
    }

    private fun DataInputStream.utf8(maximum: Int): String =
        bytes(maximum).let { value ->
            try {
                String(value, Charsets.UTF_8).also { decoded ->
                    require(decoded.toByteArray(Charsets.UTF_8).contentEquals(value))
                }
            } finally {
                // The raw bytes are zeroed whether or not decoding succeeded.
                value.fill(0)
            }
        }

    private fun DataInputStream.nullableInt(): Int? = if (readBoolean()) readInt() else null

    private class WireOutput(private val output: DataOutputStream) {
        fun int(value: Int) = output.writeInt(value)
        fun long(value: Long) = output.writeLong(value)
        /**
         * Writes a presence boolean, then the int only when it is non-null, matching
         * DataInputStream.nullableInt on the read side.
         */
        fun nullableInt(value: Int?) {
            output.writeBoolean(value != null)
            value?.let(output::writeInt)
        }
        fun utf8(value: String) = bytes(value.toByteArray(Charsets.UTF_8))
        fun bytes(value: ByteArray) {
            output.writeInt(value.size)
            output.write(value)
        }
    }
}
