/*
 * Turns the raw bytes of a scanned provisioning QR code into a ProvisioningQrPayload or fails
 * through identityFailure. Input passes strict UTF-8 decoding, JSON parsing, an exact key-set and
 * version check, per-field format checks, a comparison with its own canonical re-encoding and
 * finally an expiry window check against the caller's clock. Only the expiry step reports
 * PROVISIONING_QR_NOT_CURRENT; each other rejection is PROVISIONING_QR_INVALID.
 */
package com.selsatia.dmr.core.identity

import java.nio.charset.StandardCharsets
import org.json.JSONObject

object ProvisioningQrParser {
    fun parse(
        canonicalUtf8: ByteArray,
        nowMs: Long,
        maximumFutureLifetimeMs: Long = 86_400_000L,
    ): ProvisioningQrPayload {
        // Bounds input size and both time arguments before decoding; the lifetime may range from
        // 30 seconds to one day.
        if (canonicalUtf8.isEmpty() ||
            canonicalUtf8.size > 1024 ||
            nowMs !in 0L..<(1L shl 53) ||
            maximumFutureLifetimeMs !in 30_000L..86_400_000L
        ) {
            identityFailure("PROVISIONING_QR_INVALID")
        }
        val text = decodeUtf8Strict(canonicalUtf8, "PROVISIONING_QR_INVALID")
        val root = try {
            JSONObject(text)
        } catch (cause: Exception) {
            identityFailure("PROVISIONING_QR_INVALID", cause)
        }
        try {
            val expectedKeys = setOf("version", "grantId", "oneTimeSecret", "expiresAtMs", "issuer", "networkId")
            val actualKeys = root.keys().asSequence().toSet()
            // The length and key-set checks together reject missing and extra keys, and version
            // must equal the Int 1.
            if (root.length() != expectedKeys.size || actualKeys != expectedKeys || root.opt("version") != 1) {
                identityFailure("PROVISIONING_QR_INVALID")
            }
            val grantId = root.requireString("grantId")
            val secret = root.requireString("oneTimeSecret")
            val expiresAtMs = root.requireSafeLong("expiresAtMs")
            val issuer = root.requireString("issuer")
            val networkId = root.requireString("networkId")
            if (!isOpaqueIdentifier(grantId) ||
                secret.length != 43 ||
                !isCanonicalBase64Url(secret, 32) ||
                expiresAtMs < 1 ||
                !isIssuerIdentifier(issuer) ||
                !isNetworkIdentifier(networkId)
            ) {
                identityFailure("PROVISIONING_QR_INVALID")
            }
            // The input must be byte-for-byte the canonical encoding of its own fields.
            if (canonicalProvisioningQrJson(grantId, secret, expiresAtMs, issuer, networkId) != text) {
                identityFailure("PROVISIONING_QR_INVALID")
            }
            // Example: with nowMs 1000 and the default lifetime, expiresAtMs must lie in
            // 1001..86_401_000.
            if (expiresAtMs <= nowMs || expiresAtMs - nowMs > maximumFutureLifetimeMs) {
                identityFailure("PROVISIONING_QR_NOT_CURRENT")
            }
            return ProvisioningQrPayload(grantId, secret.toByteArray(StandardCharsets.UTF_8), expiresAtMs, issuer, networkId)
        } catch (cause: IdentityProvisioningException) {
            throw cause
        } catch (cause: Exception) {
            identityFailure("PROVISIONING_QR_INVALID", cause)
        }
    }
}
