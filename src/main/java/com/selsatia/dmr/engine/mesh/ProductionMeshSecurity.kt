/*
 * Supplies the cryptographic building blocks for mesh sessions. These are strict parsing of P-256
 * public keys and DER ECDSA signatures, HKDF-SHA256 key expansion, per-direction HMAC link keys
 * with matching nonces and associated data, and SHA-256 hex fingerprints. Key and signature checks
 * reject input by throwing MeshSessionHandshakeException or returning false, not by repairing it.
 * Curve checks compare against parameters read from a freshly generated secp256r1 key.
 */
package com.selsatia.dmr.engine.mesh

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private const val MESH_SESSION_PROTOCOL_VERSION = 1

private const val MAX_WIRE_HELLO_BYTES = 70 * 1024

internal val SHA256_HEX = Regex("^[a-f0-9]{64}$")

internal val EMPTY_BYTES = ByteArray(0)

/**
 * Upper bound for both signature integers, and also checked against the order of every parsed key.
 */
private val P256_ORDER = BigInteger(
    "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551",
    16,
)

/**
 * Built once when the file is first loaded by generating a throwaway key pair, only so its domain
 * parameters can serve as the reference curve.
 */
private val P256_PARAMETERS = KeyPairGenerator.getInstance("EC").apply {
    initialize(ECGenParameterSpec("secp256r1"))
}.generateKeyPair().public.let { (it as ECPublicKey).params }

/**
 * Builds a new hello that keeps every field of the given one and carries the given signature as
 * its last field.
 */
internal fun copyHelloWithSignature(hello: MeshSessionHello, signature: ByteArray) = MeshSessionHello(
    hello.protocolVersion,
    hello.networkId,
    hello.nodeId,
    hello.radioId,
    hello.nodeRole,
    hello.credentialFingerprint,
    hello.expiresAtMs,
    hello.nonce,
    hello.ephemeralPublicKeySpkiDer,
    hello.devicePublicKeySpkiDer,
    hello.canonicalSignedCertificate,
    signature,
)

/**
 * Any parse failure or non-EC key ends in the same error code, and so does a valid EC key on any
 * curve whose parameters differ from the reference.
 */
internal fun parseP256PublicKey(spki: ByteArray): ECPublicKey {
    val key = try {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)) as? ECPublicKey
    } catch (e: Exception) {
        null
    } ?: throw MeshSessionHandshakeException("MESH_SESSION_HELLO_INVALID")
    if (!key.hasExactP256Parameters()) throw MeshSessionHandshakeException("MESH_SESSION_HELLO_INVALID")
    return key
}

/**
 * Accepts only a DER SEQUENCE with a one-byte length that covers exactly the rest of the array,
 * holding two canonical INTEGERs with nothing after them; the smallest case is 8 bytes, 30 06 02
 * 01 r 02 01 s.
 */
internal fun isCanonicalP256Signature(signature: ByteArray): Boolean {
    if (signature.size !in 8..72 || signature[0].toInt() != 0x30 || signature[1].toInt() and 0xff != signature.size - 2) return false
    val first = readCanonicalDerInteger(signature, 2) ?: return false
    val second = readCanonicalDerInteger(signature, first.second) ?: return false
    return second.second == signature.size && first.first < P256_ORDER && second.first < P256_ORDER
}

/**
 * Returns the unsigned value and the offset just past it, or null for a missing tag, a zero
 * length, a length that runs past the array, a set sign bit, a redundant leading zero, a 33-byte
 * value without a leading zero, or a zero value.
 */
private fun readCanonicalDerInteger(bytes: ByteArray, offset: Int): Pair<BigInteger, Int>? {
    if (offset + 3 > bytes.size || bytes[offset].toInt() != 0x02) return null
    val length = bytes[offset + 1].toInt() and 0xff
    val start = offset + 2
    val end = start + length
    if (length !in 1..33 || end > bytes.size) return null
    val first = bytes[start].toInt() and 0xff
    if (bytes[start].toInt() and 0x80 != 0) return null
    val unnecessaryPadding = first == 0 && length > 1 && bytes[start + 1].toInt() and 0x80 == 0
    if (unnecessaryPadding) return null
    if (length == 33 && first != 0) return null
    val value = BigInteger(1, bytes.copyOfRange(start, end))
    if (value == BigInteger.ZERO) return null
    return value to end
}

internal fun hkdfSha256(
    inputKeyMaterial: ByteArray,
    salt: ByteArray,
    info: ByteArray,
    length: Int,
): ByteArray {
    // The single-byte counter limits output to 255 blocks of 32 bytes, that is 8160 bytes.
    require(length in 1..255 * 32)
    // The extract step keys HMAC with the salt and hashes the input key material into the
    // pseudorandom key.
    val pseudoRandom = Mac.getInstance("HmacSHA256").apply {
        init(SecretKeySpec(salt, "HmacSHA256"))
    }.doFinal(inputKeyMaterial)
    return try {
        val output = ByteArrayOutputStream(length)
        var previous = EMPTY_BYTES
        var counter = 1
        // The expand step chains blocks T(n) = HMAC(prk, T(n-1) || info || n); a request for 40
        // bytes takes all of block 1 and 8 bytes of block 2.
        while (output.size() < length) {
            val block = Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(pseudoRandom, "HmacSHA256"))
                update(previous)
                update(info)
                update(counter.toByte())
            }.doFinal()
            output.write(block, 0, minOf(block.size, length - output.size()))
            // Each block is zeroed once it has been written out and used for the next round, and
            // the pseudorandom key is zeroed even if HMAC throws.
            if (previous.isNotEmpty()) previous.fill(0)
            previous = block
            counter++
        }
        if (previous.isNotEmpty()) previous.fill(0)
        output.toByteArray()
    } finally {
        pseudoRandom.fill(0)
    }
}

// 12-byte nonce with the sequence big-endian in the last 8 bytes.
internal fun nonce(sequence: Long): ByteArray {
    val output = ByteArray(12)
    for (index in 0 until 8) {
        // The first four bytes stay zero, so sequence 1 gives eleven zero bytes followed by 01.
        output[index + 4] = (sequence ushr (56 - index * 8)).toByte()
    }
    return output
}

internal fun directionalLinkKey(
    master: ByteArray,
    sender: String,
    receiver: String,
): ByteArray = Mac.getInstance("HmacSHA256").run {
    init(SecretKeySpec(master, "HmacSHA256"))
    doFinal("LINKD-MESH-DIRECTION-V1\u0000${sender}\u0000$receiver".toByteArray(StandardCharsets.UTF_8))
}

internal fun linkAad(
    sender: String,
    receiver: String,
    sequence: Long,
): ByteArray = "$sender\u0000$receiver\u0000$sequence".toByteArray(StandardCharsets.UTF_8)

/**
 * Compares bytes as unsigned and returns the raw difference, not just its sign; [01] against [ff]
 * gives -254, and a shorter prefix sorts first.
 */
internal fun compareLexicographically(first: ByteArray, second: ByteArray): Int {
    val size = minOf(first.size, second.size)
    for (index in 0 until size) {
        val delta = (first[index].toInt() and 0xff) - (second[index].toInt() and 0xff)
        if (delta != 0) return delta
    }
    return first.size - second.size
}

/**
 * Produces 64 lowercase hex characters, the form that SHA256_HEX matches.
 */
internal fun sha256Hex(bytes: ByteArray): String = MessageDigest
    .getInstance("SHA-256")
    .digest(bytes)
    .joinToString("") { byte -> "%02x".format(byte) }

/**
 * Compares the field prime, the curve coefficients, the generator, the order and the cofactor with
 * the reference curve, and also compares the order with the P256_ORDER constant.
 */
private fun ECPublicKey.hasExactP256Parameters(): Boolean {
    val actual = params
    val expected = P256_PARAMETERS
    val actualField = actual.curve.field as? ECFieldFp ?: return false
    val expectedField = expected.curve.field as? ECFieldFp ?: return false
    return actualField.p == expectedField.p &&
        actual.curve.a == expected.curve.a &&
        actual.curve.b == expected.curve.b &&
        actual.generator.affineX == expected.generator.affineX &&
        actual.generator.affineY == expected.generator.affineY &&
        actual.order == expected.order &&
        actual.cofactor == expected.cofactor &&
        actual.order == P256_ORDER
}
