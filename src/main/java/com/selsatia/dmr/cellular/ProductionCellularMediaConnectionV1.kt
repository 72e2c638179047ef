package com.selsatia.dmr.cellular

import java.net.URI
import java.security.MessageDigest

/**
 * Accepts only a bare https origin on port 443 or the default; anything else throws
 * IllegalArgumentException.
 */
private fun mediaEndpoint(origin: URI): URI {
    require(origin.scheme.equals("https", ignoreCase = true) &&
        !origin.host.isNullOrBlank() &&
        origin.userInfo == null &&
        origin.query == null &&
        origin.fragment == null &&
        (origin.path.isNullOrEmpty() || origin.path == "/") &&
        origin.port in setOf(-1, 443)
    ) { "CELLULAR_MEDIA_RELAY_ORIGIN_INVALID" }
    return URI("wss", null, origin.host, origin.port, "/v1/media", null, null)
}

private fun sha256Hex(value: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value)
    try {
        // Masking keeps each byte in 0..255, giving two hex digits per byte, so 64 characters in
        // all.
        return digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    } finally {
        // Wipe the raw digest once it has been rendered.
        digest.fill(0)
    }
}

/**
 * Uses the same code-shaped filter as mediaCode, with a connection-level fallback.
 */
private fun safeDiagnostic(value: String): String =
    value.takeIf { Regex("[A-Z0-9_]{3,96}").matches(it) } ?: "CELLULAR_MEDIA_CONNECTION_FAILED"

/**
 * Only these two exact messages match; a null message does not.
 */
private fun Throwable.isOwnerExecutionFailure(): Boolean = message in setOf(
    "CELLULAR_OWNER_TEST_EXECUTION_EXPIRED",
    "CELLULAR_OWNER_TEST_EXECUTION_SCOPE_MISMATCH",
)
