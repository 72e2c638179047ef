/*
 * Converts a MeshSessionHello to and from a length-prefixed binary frame. The signed form is the
 * unsigned body as one field, followed by the DER signature. decode parses the frame, rebuilds the
 * hello, re-encodes it and demands byte equality, so each hello has exactly one accepted encoding.
 * canonicalUnsigned gives the bytes the signature covers. decode runs inside runCatching, so every
 * parse failure comes back as a failed Result.
 */
package com.selsatia.dmr.engine.mesh

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

internal object MeshSessionHelloCodec {
    private const val Domain = "LINKD-MESH-SESSION-HELLO-V1"
    /**
     * Frames shorter than 256 bytes or longer than 70 KiB are rejected before parsing. The
     * embedded certificate alone is capped at 64 KiB.
     */
    private const val MinimumEncodedBytes = 256
    private const val MaximumObjectBytes = 64 * 1024
    private const val MaximumFrameBytes = 70 * 1024
    private const val MaximumSignatureBytes = 72

    fun encode(hello: MeshSessionHello): ByteArray = canonicalSigned(hello)

    fun decode(encoded: ByteArray): Result<MeshSessionHello> = runCatching {
        require(encoded.size in MinimumEncodedBytes..MaximumFrameBytes) {
            "MESH_SESSION_HELLO_ENCODING_INVALID"
        }
        val input = DataInputStream(ByteArrayInputStream(encoded))
        // The outer frame is a length-prefixed body followed by a length-prefixed signature. The
        // check after these reads allows no trailing bytes.
        val unsigned = input.readBoundedBytes(MaximumFrameBytes)
        val signatureDer = input.readBoundedBytes(MaximumSignatureBytes)
        require(input.available() == 0) { "MESH_SESSION_HELLO_ENCODING_INVALID" }
        val body = DataInputStream(ByteArrayInputStream(unsigned))
        // The domain string must match exactly, so bytes built for another message type cannot
        // parse as a hello.
        require(body.readBoundedUtf8(64) == Domain) {
            "MESH_SESSION_HELLO_ENCODING_INVALID"
        }
        val protocolVersion = body.readInt()
        val networkId = body.readBoundedUtf8(128)
        val nodeId = body.readBoundedUtf8(128)
        val radioId = body.readInt()
        // An unknown role name makes valueOf throw, and runCatching turns that into a failed
        // Result.
        val nodeRole = MeshNodeRole.valueOf(body.readBoundedUtf8(32))
        val credentialFingerprint = body.readBoundedUtf8(64)
        val expiresAtMs = body.readLong()
        val nonce = body.readBoundedBytes(32)
        val ephemeralPublicKeySpkiDer = body.readBoundedBytes(512)
        val devicePublicKeySpkiDer = body.readBoundedBytes(512)
        val canonicalSignedCertificate = body.readBoundedBytes(MaximumObjectBytes)
        require(body.available() == 0) { "MESH_SESSION_HELLO_ENCODING_INVALID" }
        val hello = MeshSessionHello(
            protocolVersion = protocolVersion,
            networkId = networkId,
            nodeId = nodeId,
            radioId = radioId,
            nodeRole = nodeRole,
            credentialFingerprint = credentialFingerprint,
            expiresAtMs = expiresAtMs,
            nonce = nonce,
            ephemeralPublicKeySpkiDer = ephemeralPublicKeySpkiDer,
            devicePublicKeySpkiDer = devicePublicKeySpkiDer,
            canonicalSignedCertificate = canonicalSignedCertificate,
            signatureDer = signatureDer,
        )
        // The hello holds its own copies, so the read buffers can be wiped.
        nonce.fill(0)
        ephemeralPublicKeySpkiDer.fill(0)
        devicePublicKeySpkiDer.fill(0)
        canonicalSignedCertificate.fill(0)
        signatureDer.fill(0)
        // Re-encoding and comparing with the input rejects any frame that parses but differs from
        // the canonical form. The rejected hello's copies are wiped before the exception is
        // thrown.
        if (!canonicalSigned(hello).contentEquals(encoded)) {
            hello.clearCopies()
            throw IllegalArgumentException("MESH_SESSION_HELLO_ENCODING_NONCANONICAL")
        }
        unsigned.fill(0)
        hello
    }

    /**
     * Every string and byte field is written as a 4-byte big-endian length followed by its bytes.
     * Ints take 4 bytes and the long takes 8. For example, the 27-byte domain occupies 31 bytes.
     */
    fun canonicalUnsigned(hello: MeshSessionHello): ByteArray = canonicalBytes { output ->
        output.utf8(Domain)
        output.writeInt(hello.protocolVersion)
        output.utf8(hello.networkId)
        output.utf8(hello.nodeId)
        output.writeInt(hello.radioId)
        output.utf8(hello.nodeRole.name)
        output.utf8(hello.credentialFingerprint)
        output.writeLong(hello.expiresAtMs)
        output.bytes(hello.nonce)
        output.bytes(hello.ephemeralPublicKeySpkiDer)
        output.bytes(hello.devicePublicKeySpkiDer)
        output.bytes(hello.canonicalSignedCertificate)
    }

    fun canonicalSigned(hello: MeshSessionHello): ByteArray = canonicalBytes { output ->
        output.bytes(canonicalUnsigned(hello))
        output.bytes(hello.signatureDer)
    }

    private fun canonicalBytes(block: (CanonicalOutput) -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { block(CanonicalOutput(it)) }
        return bytes.toByteArray()
    }

    private fun DataInputStream.readBoundedUtf8(maximumBytes: Int): String {
        val bytes = readBoundedBytes(maximumBytes)
        return try {
            val text = bytes.toString(Charsets.UTF_8)
            // Decoding and then re-encoding must reproduce the same bytes, so malformed UTF-8 that
            // decodes to replacement characters is rejected. The read buffer is wiped either way.
            require(text.toByteArray(Charsets.UTF_8).contentEquals(bytes)) {
                "MESH_SESSION_HELLO_ENCODING_INVALID"
            }
            text
        } finally {
            bytes.fill(0)
        }
    }

    private fun DataInputStream.readBoundedBytes(maximumBytes: Int): ByteArray {
        val length = readInt()
        // These streams read from byte arrays, so available() is the remaining byte count. A
        // length claiming more than what is left therefore fails here, before any allocation.
        require(length >= 0 && length <= maximumBytes && length <= available()) {
            "MESH_SESSION_HELLO_ENCODING_INVALID"
        }
        return ByteArray(length).also { readFully(it) }
    }

    private class CanonicalOutput(private val output: DataOutputStream) {
        fun writeInt(value: Int) = output.writeInt(value)
        fun writeLong(value: Long) = output.writeLong(value)
        fun utf8(value: String) = bytes(value.toByteArray(Charsets.UTF_8))
        fun bytes(value: ByteArray) {
            output.writeInt(value.size)
            output.write(value)
        }
    }
}
