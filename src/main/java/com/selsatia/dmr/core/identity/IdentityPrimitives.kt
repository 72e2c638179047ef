/*
 * Validation and encoding helpers for identity provisioning. Every check either returns a Boolean
 * or calls identityFailure, which throws an IdentityProvisioningException carrying only a failure
 * code. The helpers cover clock reads, identifier formats, strict base64url and UTF-8 decoding,
 * JSON string escaping, SHA-256 hex, and P-256 ECDSA signature and key-parameter checks. They keep
 * no mutable state. The only shared values are P256_ORDER and the reference curve parameters,
 * which are built once during static initialization.
 */
package com.selsatia.dmr.core.identity

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.util.Base64
import java.util.concurrent.CancellationException

/**
 * The limits are in milliseconds, so 366 days comes to 31,622,400,000.
 */
internal const val MAX_CERTIFICATE_LIFETIME_MS: Long = 366L * 24L * 60L * 60L * 1_000L
internal const val MAX_PROVISIONING_FUTURE_MS: Long = 24L * 60L * 60L * 1_000L
internal const val CERTIFICATE_CLOCK_SKEW_MS: Long = 60L * 1_000L
internal const val MAX_SAFE_JSON_INTEGER: Long = 9_007_199_254_740_991L
internal const val MAX_PROVISIONING_QR_BYTES: Int = 1024

internal const val DEVICE_KEY_CURVE_P256 = "P-256"
internal const val DEVICE_KEY_ALGORITHM_EC = "EC"
internal const val DEVICE_SIGNATURE_ALGORITHM = "SHA256withECDSA"
internal const val ISSUER_SIGNATURE_ALGORITHM_ED25519 = "Ed25519"

internal const val ISSUER_SIGNATURE_ALGORITHM_ES256 =
    "ES256"

internal fun identityFailure(code: String, cause: Throwable? = null): Nothing {
    // Cancellation is rethrown as it is, so it is never folded into an identity failure code.
    if (cause is CancellationException) throw cause
    throw IdentityProvisioningException(code, cause)
}

internal fun requireCurrentTime(
    clock: IdentityClock,
): Long {
    // runCatching traps every throwable, including cancellation; onFailure routes it through
    // identityFailure, which rethrows cancellation unchanged.
    val nowMs = runCatching { clock.nowMs() }
        .onFailure { identityFailure("IDENTITY_CLOCK_UNAVAILABLE", it) }
        .getOrThrow()
    // The exclusive upper bound of MAX_SAFE_JSON_INTEGER + 1 accepts 0..MAX_SAFE_JSON_INTEGER
    // inclusive, and negative times are rejected.
    if (nowMs !in 0L..<(MAX_SAFE_JSON_INTEGER + 1L)) {
        identityFailure("IDENTITY_CLOCK_INVALID")
    }
    return nowMs
}

internal fun isOpaqueIdentifier(
    value: String,
): Boolean = value.length in 16..128 &&
    value.matches(Regex("[A-Za-z0-9][A-Za-z0-9._:-]*"))

internal fun isIssuerIdentifier(
    value: String,
): Boolean = value.matches(Regex("[A-Za-z0-9._-]{3,128}"))

internal fun isNetworkIdentifier(
    value: String,
): Boolean = value.matches(Regex("[A-Za-z0-9._-]{8,128}"))

internal fun isCanonicalBase64Url(
    value: String,
    expectedBytes: Int? = null,
): Boolean {
    // The regex rules out padding and the standard-alphabet characters '+' and '/'.
    if (value.isEmpty() || !value.matches(Regex("[A-Za-z0-9_-]+"))) return false
    val bytes = try {
        Base64.getUrlDecoder().decode(value)
    } catch (_: IllegalArgumentException) {
        return false
    }
    // Re-encoding and comparing rejects non-canonical input: "AB" leaves nonzero unused bits and
    // cannot round-trip to itself, because one zero byte encodes as "AA".
    return try {
        (expectedBytes == null || bytes.size == expectedBytes) &&
            Base64.getUrlEncoder().withoutPadding()
                .encodeToString(bytes) == value
    } finally {
        // The decoded bytes are zeroed because only the Boolean leaves this function.
        bytes.fill(0)
    }
}

internal fun decodeCanonicalBase64Url(
    value: String,
    minimumBytes: Int,
    maximumBytes: Int,
    failureCode: String,
): ByteArray {
    if (value.isEmpty() || !value.matches(Regex("[A-Za-z0-9_-]+"))) {
        identityFailure(failureCode)
    }
    val bytes = try {
        Base64.getUrlDecoder().decode(value)
    } catch (error: IllegalArgumentException) {
        identityFailure(failureCode, error)
    }
    // On success the caller owns the returned array. On a size or round-trip failure it is zeroed
    // before the throw.
    if (bytes.size !in minimumBytes..maximumBytes ||
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(bytes) != value
    ) {
        bytes.fill(0)
        identityFailure(failureCode)
    }
    return bytes
}

internal fun decodeUtf8Strict(
    bytes: ByteArray,
    failureCode: String,
): String = try {
    // REPORT makes malformed or unmappable input throw instead of being replaced silently, and the
    // catch turns that into failureCode.
    StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
} catch (error: Exception) {
    identityFailure(failureCode, error)
}

internal fun jsonString(value: String): String = buildString(value.length + 2) {
    append('"')
    var index = 0
    while (index < value.length) {
        when (val character = value[index]) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> when {
                character < ' ' -> appendUnicodeEscape(character)
                character.isHighSurrogate() -> {
                    val low = value.getOrNull(index + 1)
                    if (low != null && low.isLowSurrogate()) {
                        append(character)
                        append(low)
                        index += 1
                    } else {
                        appendUnicodeEscape(character)
                    }
                }
                character.isLowSurrogate() ->
                    appendUnicodeEscape(character)
                else -> append(character)
            }
        }
        index += 1
    }
    append('"')
}

private fun StringBuilder.appendUnicodeEscape(char: Char) {
    append("\\u")
    // The hex is lowercase and padded to four digits. A Char code never exceeds 0xffff, so it
    // never needs more.
    append(char.code.toString(16).padStart(4, '0'))
}

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 0xFF) }

internal fun requireCanonicalP256EcdsaSignature(
    signature: ByteArray,
) {
    if (!isCanonicalP256EcdsaSignature(signature)) {
        identityFailure("DEVICE_PROOF_SIGNATURE_INVALID")
    }
}

internal fun isCanonicalP256EcdsaSignature(signature: ByteArray): Boolean {
    // The input must be a DER SEQUENCE whose single-byte length covers the rest. Sizes run from 8
    // (30 06 02 01 r 02 01 s) to 72 (two 33-byte integers plus headers).
    if (signature.size !in 8..72 || signature[0] != 0x30.toByte() ||
        (signature[1].toInt() and 0xFF) != signature.size - 2
    ) return false
    val first = readCanonicalDerInteger(signature, 2) ?: return false
    val second = readCanonicalDerInteger(signature, first.nextOffset) ?: return false
    // Both integers must consume the buffer exactly, and each must lie in 1 until P256_ORDER.
    return second.nextOffset == signature.size &&
        first.value < P256_ORDER &&
        second.value < P256_ORDER
}

private val P256_ORDER = BigInteger(
    "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551",
    16,
)

private val EXACT_P256_PARAMETERS: ECParameterSpec =
    KeyPairGenerator.getInstance(DEVICE_KEY_ALGORITHM_EC).run {
        initialize(ECGenParameterSpec("secp256r1"))
        (generateKeyPair().public as ECPublicKey).params
    }

internal fun hasExactP256Parameters(publicKey: ECPublicKey): Boolean {
    val actual = publicKey.params
    val expected = EXACT_P256_PARAMETERS
    // Non-prime fields fail at once. Every curve component is then compared by value rather than
    // by curve name, and the order is also pinned to P256_ORDER.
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

private fun readCanonicalDerInteger(
    bytes: ByteArray,
    offset: Int,
): DerInteger? {
    // At least a tag, a length byte and one value byte must fit before the value is read.
    if (offset + 3 > bytes.size || bytes[offset] != 0x02.toByte()) return null
    val length = bytes[offset + 1].toInt() and 0xFF
    val valueOffset = offset + 2
    val next = valueOffset + length
    if (length !in 1..33 || next > bytes.size) return null
    val first = bytes[valueOffset].toInt() and 0xFF
    // The checks reject negatives, redundant leading zeros and 33-byte values that lack a 0x00
    // sign pad. So 02 02 00 7F is refused while 02 02 00 80 passes.
    if (first and 0x80 != 0 ||
        (length > 1 && first == 0 &&
            bytes[valueOffset + 1].toInt() and 0x80 == 0) ||
        (length == 33 && first != 0)
    ) return null
    val value = BigInteger(
        1,
        bytes.copyOfRange(valueOffset, next),
    )
    // Zero is refused, since an ECDSA component must be positive.
    return if (value == BigInteger.ZERO) null else DerInteger(next, value)
}

private data class DerInteger(val nextOffset: Int, val value: BigInteger)
