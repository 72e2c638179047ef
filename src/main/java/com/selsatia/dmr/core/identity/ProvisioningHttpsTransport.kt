/*
 * Builds the device side of a provisioning redemption over HTTPS and checks everything that
 * crosses the wire. Outgoing requests are spliced together from fixed ASCII JSON fragments and
 * checked field bytes, with every intermediate copy zeroed in finally blocks. Responses are
 * size-capped, strictly parsed and rebuilt through canonicalCertificateEnvelope. Connections run
 * through a TLS 1.3 context whose only trust manager is the pinned one, and helpers check endpoint
 * URIs, certificate IP SANs and IPv4 text. Encoding and parsing failures go through
 * identityFailure with fixed codes, while endpoint checks throw IllegalArgumentException.
 */
package com.selsatia.dmr.core.identity

import java.io.InputStream
import java.net.InetAddress
import java.net.URI
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

// SAN type 7 identifies iPAddress per X.509 GeneralName (RFC 5280).
private const val IP_ADDRESS_SAN_TYPE = 7
private const val ANY_EXTENDED_KEY_USAGE = "2.5.29.37.0"
private const val SERVER_AUTH_EKU = "1.3.6.1.5.5.7.3.1"
/**
 * Limits in bytes are 16384 for requests, 131072 for responses and 4096 for errors.
 */
private const val MAX_PROVISIONING_REQUEST_BYTES = 16 * 1024
private const val MAX_PROVISIONING_RESPONSE_BYTES = 128 * 1024
private const val MAX_ERROR_RESPONSE_BYTES = 4 * 1024
/**
 * Each fragment closes the previous string value and opens the next key, so field bytes are
 * spliced between the quotes without any JSON escaping.
 */
private val WIRE_PREFIX =
    """{"action":"PROVISIONING_REDEEM","body":{"grantId":"""".toByteArray(Charsets.US_ASCII)
private val WIRE_SECRET = """","oneTimeSecret":"""".toByteArray(Charsets.US_ASCII)
private val WIRE_PUBLIC_KEY = """","devicePublicKeySpkiDerBase64Url":"""".toByteArray(
    Charsets.US_ASCII
)
private val WIRE_KEY_ALGORITHM = """","deviceKeyAlgorithm":"""".toByteArray(Charsets.US_ASCII)
private val WIRE_KEY_CURVE = """","deviceKeyCurve":"""".toByteArray(Charsets.US_ASCII)
private val WIRE_PROOF = """","deviceProofSignatureBase64Url":"""".toByteArray(Charsets.US_ASCII)
private val WIRE_SUFFIX = """"}}""".toByteArray(Charsets.US_ASCII)

/**
 * The context is initialised with no key managers of its own and a single pinned trust manager,
 * and its factory is wrapped before being returned.
 */
internal fun tls13ProvisioningSocketFactory(
    trustPolicy: ProvisioningTlsTrustPolicyV1
): SSLSocketFactory {
    val trustManager = PinnedProvisioningTrustManagerV1(trustPolicy)
    val context = SSLContext.getInstance("TLSv1.3")
    context.init(null, arrayOf(trustManager), SecureRandom())
    return Tls13OnlySocketFactoryV1(context.socketFactory)
}

internal fun certificateHasExactIpSan(
    certificate: X509Certificate,
    expectedIpAddress: String
): Boolean {
    val subjectAlternativeNames = certificate.subjectAlternativeNames ?: return false
    return subjectAlternativeNames.any { name ->
        if (name.size < 2 || name[0] as? Int != IP_ADDRESS_SAN_TYPE) return@any false
        when (val value = name[1]) {
            is String -> value == expectedIpAddress
            is ByteArray -> runCatching {
                InetAddress.getByAddress(value).hostAddress
            }.getOrNull() == expectedIpAddress
            else -> false
        }
    }
}

internal fun isCanonicalIpv4(value: String): Boolean {
    val parts = value.split('.')
    if (parts.size != 4) return false
    return parts.all { part ->
        part.isNotEmpty() && part.length <= 3 && part.all(Char::isDigit) &&
            (part == "0" || !part.startsWith('0')) && (part.toIntOrNull() in 0..255)
    }
}

fun encodeProvisioningRedemptionRequest(
    request: ProvisioningRedemptionRequest
): ByteArray {
    // The secret must be exactly 43 bytes from the base64url alphabet, which is 32 bytes of raw
    // data without padding. Negative bytes map to chars outside every range, so non-ASCII input
    // fails.
    if (!isOpaqueIdentifier(request.grantId) ||
        request.oneTimeSecretUtf8.size != 43 ||
        !request.oneTimeSecretUtf8.all {
            val ch = it.toInt().toChar()
            ch in 'A'..'Z' ||
                ch in 'a'..'z' ||
                ch in '0'..'9' || ch == '_' || ch == '-'
        } ||
        request.deviceKeyAlgorithm != "EC" ||
        request.deviceKeyCurve != "P-256" ||
        request.devicePublicKeySpkiDer.size !in 32..4096 ||
        !isCanonicalP256EcdsaSignature(request.deviceProofSignatureDer)
    ) {
        identityFailure("PROVISIONING_REDEMPTION_INVALID")
    }
    val encoder = Base64.getUrlEncoder().withoutPadding()
    // These arrays are owned here and are zeroed in the finally block on both success and failure.
    // The caller's secret array is copied into the output but not cleared.
    var publicKey = encoder.encode(request.devicePublicKeySpkiDer)
    var proof = encoder.encode(request.deviceProofSignatureDer)
    var grantId = request.grantId.toByteArray(Charsets.US_ASCII)
    var algorithm = request.deviceKeyAlgorithm.toByteArray(Charsets.US_ASCII)
    var curve = request.deviceKeyCurve.toByteArray(Charsets.US_ASCII)
    return try {
        joinBytes(
            WIRE_PREFIX,
            grantId,
            WIRE_SECRET,
            request.oneTimeSecretUtf8,
            WIRE_PUBLIC_KEY,
            publicKey,
            WIRE_KEY_ALGORITHM,
            algorithm,
            WIRE_KEY_CURVE,
            curve,
            WIRE_PROOF,
            proof,
            WIRE_SUFFIX
        ).also { encoded ->
            if (encoded.size > MAX_PROVISIONING_REQUEST_BYTES) {
                // The oversized output already holds the secret, so it is wiped before the throw.
                encoded.fill(0)
                identityFailure("PROVISIONING_REQUEST_SIZE_INVALID")
            }
        }
    } finally {
        publicKey.fill(0)
        proof.fill(0)
        grantId.fill(0)
        algorithm.fill(0)
        curve.fill(0)
    }
}

fun extractCanonicalCertificate(responseBody: ByteArray): ByteArray {
    if (responseBody.isEmpty() || responseBody.size > MAX_PROVISIONING_RESPONSE_BYTES) {
        identityFailure("PROVISIONING_RESPONSE_INVALID")
    }
    val envelope = try {
        JSONObject(decodeUtf8Strict(responseBody, "PROVISIONING_RESPONSE_INVALID"))
    } catch (cause: IdentityProvisioningException) {
        throw cause
    } catch (cause: Exception) {
        identityFailure("PROVISIONING_RESPONSE_INVALID", cause)
    }
    // The length check together with set equality rejects both missing keys and extra keys.
    if (envelope.length() != 2 ||
        envelope.keys().asSequence().toSet() != setOf("action", "result") ||
        envelope.opt("action") != "PROVISIONING_REDEEM"
    ) {
        identityFailure("PROVISIONING_RESPONSE_INVALID")
    }
    val result = envelope.opt("result") as? JSONObject
        ?: identityFailure("PROVISIONING_RESPONSE_INVALID")
    if (result.length() != 3 ||
        result.keys().asSequence().toSet() !=
        setOf("algorithm", "payloadBase64Url", "signatureBase64Url")
    ) {
        identityFailure("PROVISIONING_RESPONSE_INVALID")
    }
    val algorithm = result.opt("algorithm") as? String
        ?: identityFailure("PROVISIONING_RESPONSE_INVALID")
    val payload = result.opt("payloadBase64Url") as? String
        ?: identityFailure("PROVISIONING_RESPONSE_INVALID")
    val signature = result.opt("signatureBase64Url") as? String
        ?: identityFailure("PROVISIONING_RESPONSE_INVALID")
    if (algorithm != "ES256" ||
        !isCanonicalBase64Url(payload) ||
        !isCanonicalBase64Url(signature)
    ) {
        identityFailure("PROVISIONING_RESPONSE_INVALID")
    }
    // The caller receives bytes rebuilt from the three checked fields, not the response body
    // itself.
    return canonicalCertificateEnvelope(algorithm, payload, signature).toByteArray(Charsets.UTF_8)
}

internal fun requireProvisioningEndpoint(endpoint: URI) {
    val valid = !endpoint.isOpaque &&
        endpoint.scheme.equals("https", ignoreCase = true) &&
        !endpoint.host.isNullOrBlank() &&
        endpoint.userInfo == null &&
        endpoint.query == null &&
        endpoint.fragment == null &&
        endpoint.rawPath == "/api/v1/provisioning/redeem" &&
        endpoint.normalize() == endpoint &&
        (endpoint.port == -1 || endpoint.port == 443)
    if (!valid) throw IllegalArgumentException("PROVISIONING_ENDPOINT_INVALID")
}

private fun joinBytes(vararg parts: ByteArray): ByteArray {
    // Summing as Long keeps a very large total from wrapping around before the range check. A
    // total of zero is rejected as well.
    val total = parts.sumOf { it.size.toLong() }
    if (total !in 1L..MAX_PROVISIONING_REQUEST_BYTES.toLong()) {
        identityFailure("PROVISIONING_REQUEST_SIZE_INVALID")
    }
    val output = ByteArray(total.toInt())
    var offset = 0
    parts.forEach { part ->
        part.copyInto(output, offset)
        offset += part.size
    }
    return output
}

internal fun readBounded(input: InputStream, limit: Int): ByteArray {
    // One spare byte lets an oversized body show up as total > limit instead of being cut off
    // silently. For example, with limit 4096, the 4097th byte triggers the failure.
    val buffer = ByteArray(limit + 1)
    return try {
        var total = 0
        input.use { stream ->
            while (true) {
                val read = stream.read(buffer, total, buffer.size - total)
                if (read < 0) break
                // A zero-length read adds nothing, so the loop asks again for the same remaining
                // space.
                if (read == 0) continue
                total += read
                if (total > limit) identityFailure("PROVISIONING_RESPONSE_TOO_LARGE")
            }
        }
        // The exact-length copy is returned and the working buffer is wiped in finally, even on
        // failure.
        buffer.copyOf(total)
    } finally {
        buffer.fill(0)
    }
}

internal fun drainBounded(input: InputStream, limit: Int) {
    // This discards at most limit bytes, stops early at end of stream and always closes the
    // stream. A limit of zero or less only closes it.
    input.use { stream ->
        val buffer = ByteArray(1024)
        try {
            var remaining = limit
            while (remaining > 0) {
                val read = stream.read(buffer, 0, minOf(buffer.size, remaining))
                if (read <= 0) break
                remaining -= read
            }
        } finally {
            buffer.fill(0)
        }
    }
}
