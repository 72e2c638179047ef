/*
 * Checks an Ed25519 relay directory envelope's form when it is built, then writes it back to JSON;
 * the signature is only format-checked here.
 */
package com.selsatia.dmr.cellular

import java.util.Base64

import org.json.JSONObject

data class SignedCellularRelayDirectoryV1(
    val algorithm: String,
    val payloadBase64Url: String,
    val signatureBase64Url: String
) {
    init {
        require(
            algorithm == "Ed25519" &&
                payloadBase64Url.matches(Regex("[A-Za-z0-9_-]{1,174763}")) &&
                signatureBase64Url.matches(Regex("[A-Za-z0-9_-]{86}"))
        ) {
            "CELLULAR_SIGNED_RELAY_DIRECTORY_INVALID"
        }
        // A decode error becomes the same IllegalArgumentException code.
        val decoded = runCatching { Base64.getUrlDecoder().decode(payloadBase64Url) }
            .getOrElse { throw IllegalArgumentException("CELLULAR_SIGNED_RELAY_DIRECTORY_INVALID") }
        try {
            // The unpadded re-encoding must equal the input; 174763 characters is exactly what
            // 131072 bytes encode.
            require(
                decoded.size in 1..131072 &&
                    Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == payloadBase64Url
            ) {
                "CELLULAR_SIGNED_RELAY_DIRECTORY_INVALID"
            }
        } finally {
            // The decoded bytes are zeroed whether or not validation passes.
            decoded.fill(0)
        }
    }
    fun toJson(): JSONObject = JSONObject()
        .put("algorithm", algorithm)
        .put("payloadBase64Url", payloadBase64Url)
        .put("signatureBase64Url", signatureBase64Url)
}
