/*
 * Holds a certificate's algorithm, base64url payload and signature, and its JSON in canonical and
 * parsed form.
 */
package com.selsatia.dmr.cellular

import org.json.JSONObject

internal data class CanonicalCertificate(
    val algorithm: String,
    val payloadBase64Url: String,
    val signatureBase64Url: String,
    val canonicalJson: String,
    val json: JSONObject,
)
