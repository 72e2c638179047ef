package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularTlsTrustPolicyV1
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Builds the exact bytes to be signed as a hand-written JSON array with fields in fixed order. Any
 * change in order, spacing or quoting changes the signature.
 */
fun cellularControlSigningMessageV1(
    method: String,
    path: String,
    bodySha256: String,
    action: String,
    sessionId: String,
    issuedAtMs: Long,
    expiresAtMs: Long,
    nonce: String,
): ByteArray {
    // The checks below limit every string field to characters that need no JSON escaping, so plain
    // appending always gives well-formed JSON.
    require(method == "POST" && path == "/v1/control")
    // Only lowercase hex is accepted, so one digest has exactly one text form.
    require(bodySha256.matches(Regex("[a-f0-9]{64}")))
    require(action.matches(Regex("[A-Z_]{3,64}")))
    require(sessionId.matches(Regex("[A-Za-z0-9._-]{16,128}")))
    require(issuedAtMs >= 0L && expiresAtMs > issuedAtMs)
    require(nonce.matches(Regex("[A-Za-z0-9_-]{32}")))
    return buildString(256) {
        append("[\"Linkd-DMR-control-request-v1\",\"")
        append(method)
        append("\",\"")
        append(path)
        append("\",\"")
        append(bodySha256)
        append("\",\"")
        append(action)
        append("\",\"")
        append(sessionId)
        append("\",")
        append(issuedAtMs)
        append(',')
        append(expiresAtMs)
        append(",\"")
        append(nonce)
        append("\"]")
    }.toByteArray(Charsets.UTF_8)
}

private fun controlEndpoint(origin: URI): URI {
    require(
        origin.scheme.equals("https", ignoreCase = true) &&
            !origin.host.isNullOrBlank() &&
            isCanonicalCellularIpv4V1(origin.host) &&
            origin.userInfo == null &&
            origin.query == null &&
            origin.fragment == null &&
            (origin.path.isNullOrEmpty() || origin.path == "/") &&
            origin.port in setOf(-1, 443),
    ) { "CELLULAR_CONTROL_ORIGIN_INVALID" }
    // Rebuilt from host and port only, so the path is always /v1/control. A port of -1 keeps the
    // HTTPS default.
    return URI("https", null, origin.host, origin.port, "/v1/control", null, null)
}

private fun verifyPinnedPeer(
    connection: HttpsURLConnection,
    policy: CellularTlsTrustPolicyV1,
) {
    val certificate = connection.serverCertificates
        .filterIsInstance<X509Certificate>()
        .firstOrNull()
        ?: throw CellularControlTransportException("CELLULAR_TLS_PEER_CERTIFICATE_REQUIRED")
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(certificate.publicKey.encoded)
        .hex()
    // The pin is the SHA-256 of the first X.509 certificate's encoded public key. Other
    // certificates in the chain are never checked.
    if (digest !in policy.certificateSpkiSha256Pins) {
        throw CellularControlTransportException("CELLULAR_TLS_PIN_MISMATCH")
    }
}

private fun readBounded(input: InputStream, limit: Int): ByteArray {
    // One spare byte lets a body of exactly limit bytes pass while limit+1 bytes are caught. For
    // example, with limit 4 the array holds 5, and reading 5 bytes throws.
    val bytes = ByteArray(limit + 1)
    try {
        input.use { stream ->
            var offset = 0
            while (true) {
                val count = stream.read(bytes, offset, bytes.size - offset)
                if (count < 0) break
                // A zero-byte read does not mean end of stream. Only -1 ends the loop.
                if (count == 0) continue
                offset += count
                if (offset > limit) {
                    throw CellularControlTransportException("CELLULAR_CONTROL_RESPONSE_TOO_LARGE")
                }
            }
            return bytes.copyOf(offset)
        }
    } finally {
        // This wipes the working buffer, but not the copy returned.
        bytes.fill(0)
    }
}

/**
 * If the body is not JSON or the code fails the pattern, the generic rejection code is used.
 */
private fun parseErrorCode(bytes: ByteArray): String =
    runCatching {
        JSONObject(String(bytes, Charsets.UTF_8)).optString("code")
            .takeIf { it.matches(Regex("[A-Z0-9_]{3,96}")) }
    }.getOrNull() ?: "CELLULAR_CONTROL_HTTP_REJECTED"

/**
 * Masking with 0xff keeps negative bytes to two digits, for example -1 becomes "ff".
 */
private fun ByteArray.hex(): String = joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
