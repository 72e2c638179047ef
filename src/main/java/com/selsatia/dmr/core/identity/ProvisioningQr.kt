/*
 * Writes the single canonical JSON text of a provisioning QR code, with fixed key order and no
 * whitespace, and reads typed fields from parsed JSON, failing with PROVISIONING_QR_INVALID on an
 * absent or wrongly typed field.
 */
package com.selsatia.dmr.core.identity

import org.json.JSONObject

internal fun canonicalProvisioningQrJson(
    grantId: String,
    oneTimeSecret: String,
    expiresAtMs: Long,
    issuer: String,
    networkId: String,
): String =
    buildString {
        append("{\"version\":1,\"grantId\":")
        append(jsonString(grantId))
        append(",\"oneTimeSecret\":")
        append(jsonString(oneTimeSecret))
        append(",\"expiresAtMs\":")
        append(expiresAtMs)
        append(",\"issuer\":")
        append(jsonString(issuer))
        append(",\"networkId\":")
        append(jsonString(networkId))
        append('}')
    }

internal fun JSONObject.requireString(key: String): String = opt(key) as? String ?: identityFailure("PROVISIONING_QR_INVALID")

internal fun JSONObject.requireSafeLong(key: String): Long {
    val value = when (val raw = opt(key)) {
        is Int -> raw.toLong()
        is Long -> raw
        else -> identityFailure("PROVISIONING_QR_INVALID")
    }
    // Accepts 0 up to 2^53 - 1, the integers a double holds exactly; 2^53 itself fails.
    return if (value !in 0L..<(1L shl 53)) identityFailure("PROVISIONING_QR_INVALID") else value
}
