/*
 * Checks cellular control data strictly before it is used: close responses, stored device
 * certificates and their claims, and session membership entitlements. Each check throws through
 * require or error with an error-code string when the input has the wrong shape.
 * canonicalCertificate matches stored bytes against their recorded SHA-256 and an exact JSON
 * layout, and certificateClaims and deviceSessionProofMessage build on its result. The JSONObject
 * helpers share one error code and requireMembershipEntitlements combines them. Decoded payloads
 * and working buffers are zeroed after use.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.core.database.DeviceIdentityEntity
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts only an object whose single key is "closed" with boolean true, so a string "true" or any
 * extra key fails with the same code.
 */
internal fun requireClosedResponse(response: Any?) {
    val json = response as? JSONObject ?: error("CELLULAR_SESSION_CLOSE_RESPONSE_INVALID")
    require(
        json.length() == 1 &&
            json.keys().asSequence().toSet() == setOf("closed") &&
            json.opt("closed") == true,
    ) { "CELLULAR_SESSION_CLOSE_RESPONSE_INVALID" }
}

internal fun canonicalCertificate(entity: DeviceIdentityEntity): CanonicalCertificate {
    val encoded = String(entity.signedCertificate, Charsets.UTF_8)
    // The digest is checked against the raw stored bytes before JSON parsing, so altered bytes
    // fail with the digest code rather than a parse error.
    require(sha256Hex(entity.signedCertificate) == entity.certificateSha256) {
        "CELLULAR_CERTIFICATE_STORAGE_DIGEST_MISMATCH"
    }
    val json = JSONObject(encoded)
    require(
        json.length() == 3 &&
            json.keys().asSequence().toSet() == setOf("algorithm", "payloadBase64Url", "signatureBase64Url"),
    ) { "CELLULAR_CERTIFICATE_ENCODING_INVALID" }
    val algorithm = json.opt("algorithm") as? String ?: error("CELLULAR_CERTIFICATE_ENCODING_INVALID")
    val payloadBase64Url = json.opt("payloadBase64Url") as? String
        ?: error("CELLULAR_CERTIFICATE_ENCODING_INVALID")
    val signatureBase64Url = json.opt("signatureBase64Url") as? String
        ?: error("CELLULAR_CERTIFICATE_ENCODING_INVALID")
    // The payload must decode to 1 to 65536 bytes and the signature to 8 to 72 bytes, both as
    // canonical unpadded base64url.
    require(
        algorithm in setOf("Ed25519", "ES256") &&
            canonicalBase64Url(payloadBase64Url, 1, 65536) &&
            canonicalBase64Url(signatureBase64Url, 8, 72),
    ) { "CELLULAR_CERTIFICATE_ENCODING_INVALID" }
    // The stored bytes must be exactly this serialization so that digests stay stable.
    val canonical = "{\"algorithm\":\"" + algorithm + "\",\"payloadBase64Url\":\"" + payloadBase64Url +
        "\",\"signatureBase64Url\":\"" + signatureBase64Url + "\"}"
    // Rebuilding from the parsed fields and comparing rejects reordered keys, whitespace or
    // escaped characters, so a space after a colon fails here even though the JSON parses.
    require(canonical == encoded) { "CELLULAR_CERTIFICATE_ENCODING_NONCANONICAL" }
    return CanonicalCertificate(algorithm, payloadBase64Url, signatureBase64Url, canonical, JSONObject(canonical))
}

internal fun certificateClaims(entity: DeviceIdentityEntity): PersistedCertificateClaims {
    val certificate = canonicalCertificate(entity)
    // The payload already passed the canonical base64url check, so decoding succeeds here, and the
    // finally block zeroes the bytes whether claim parsing succeeds or throws.
    val payload = Base64.getUrlDecoder().decode(certificate.payloadBase64Url)
    return try {
        val json = JSONObject(String(payload, Charsets.UTF_8))
        // Unlike the certificate envelope, extra payload keys are not rejected; only these six are
        // read and each is range-checked, with revocationEpoch as a non-negative Int or Long.
        PersistedCertificateClaims(
            json.requireIdentifier("issuer", 3, 128),
            json.requireIdentifier("networkId", 8, 128),
            json.requireSha256("devicePublicKeySpkiSha256"),
            json.requireBoolean("privateCallsAllowed"),
            json.requireIdentifier("role", 3, 32),
            json.requireLong("revocationEpoch"),
        )
    } finally {
        payload.fill(0)
    }
}

/**
 * Builds the message a device signs to prove session ownership: the proof context, the SHA-256 of
 * the certificate context, algorithm and payload, followed by the 32-byte server challenge.
 */
internal fun deviceSessionProofMessage(certificate: CanonicalCertificate, challenge: ByteArray): ByteArray {
    require(challenge.size == 32) { "CELLULAR_SESSION_CHALLENGE_INVALID" }
    val payload = Base64.getUrlDecoder().decode(certificate.payloadBase64Url)
    val algorithm = certificate.algorithm.toByteArray(Charsets.UTF_8)
    val certificateContext = "Linkd-DMR-device-certificate-v2\u0000".toByteArray(Charsets.UTF_8)
    // The layout is the context with its trailing NUL, then the algorithm, a NUL separator and the
    // payload, so "Ed25519" with a 100-byte payload gives 32 + 7 + 1 + 100 = 140 bytes.
    val certificateMessage = ByteArray(certificateContext.size + algorithm.size + 1 + payload.size)
    try {
        certificateContext.copyInto(certificateMessage, 0)
        var offset = certificateContext.size
        algorithm.copyInto(certificateMessage, offset)
        offset += algorithm.size
        certificateMessage[offset] = 0
        offset += 1
        payload.copyInto(certificateMessage, offset)
        val certificateDigest = MessageDigest.getInstance("SHA-256").digest(certificateMessage)
        val proofContext = "Linkd-DMR-device-proof-v1\u0000".toByteArray(Charsets.UTF_8)
        // The 26-byte proof context, the 32-byte digest and the 32-byte challenge give a 90-byte
        // message.
        val message = ByteArray(proofContext.size + certificateDigest.size + challenge.size)
        proofContext.copyInto(message, 0)
        certificateDigest.copyInto(message, proofContext.size)
        challenge.copyInto(message, proofContext.size + certificateDigest.size)
        // These copies are cleared once copied, leaving the returned message as the only holder,
        // and the finally block clears the other buffers on both success and failure.
        certificateDigest.fill(0)
        proofContext.fill(0)
        return message
    } finally {
        payload.fill(0)
        algorithm.fill(0)
        certificateContext.fill(0)
        certificateMessage.fill(0)
    }
}

/**
 * An opaque value is an identifier of 16 to 128 characters.
 */
internal fun JSONObject.requireOpaque(name: String): String = requireIdentifier(name, 16, 128)

internal fun JSONObject.requireIdentifier(name: String, minimum: Int, maximum: Int): String {
    val value = opt(name) as? String ?: error("CELLULAR_CONTROL_RESPONSE_INVALID")
    // The whole value must match, starting with a letter or digit and then allowing dot,
    // underscore, colon and hyphen, so "net-0001" meets an 8-character minimum while "-net0001"
    // fails.
    require(value.length in minimum..maximum && Regex("[A-Za-z0-9][A-Za-z0-9._:-]*").matches(value)) {
        "CELLULAR_CONTROL_RESPONSE_INVALID"
    }
    return value
}

internal fun JSONObject.requireDisplayText(name: String, maximum: Int): String {
    val value = opt(name) as? String ?: error("CELLULAR_CONTROL_RESPONSE_INVALID")
    // Control characters below space and DEL are rejected; non-ASCII text is allowed and the
    // length counts UTF-16 chars.
    require(
        value.isNotBlank() &&
            value.length <= maximum &&
            value.none { it < ' ' || it == '\u007f' },
    ) { "CELLULAR_CONTROL_RESPONSE_INVALID" }
    return value
}

internal fun JSONObject.requireSha256(name: String): String {
    val value = opt(name) as? String ?: error("CELLULAR_CONTROL_RESPONSE_INVALID")
    // Only lowercase hex is accepted, so an uppercase digest fails.
    require(Regex("[a-f0-9]{64}").matches(value)) { "CELLULAR_CONTROL_RESPONSE_INVALID" }
    return value
}

internal fun JSONObject.requireBase64Url(name: String, minimum: Int, maximum: Int): String {
    val value = opt(name) as? String ?: error("CELLULAR_CONTROL_RESPONSE_INVALID")
    require(canonicalBase64Url(value, minimum, maximum)) { "CELLULAR_CONTROL_RESPONSE_INVALID" }
    return value
}

internal fun JSONObject.requireLong(name: String): Long {
    val value = opt(name)
    // Only Int or Long pass, so fractional numbers and numeric strings are rejected before
    // conversion.
    require(value is Int || value is Long) { "CELLULAR_CONTROL_RESPONSE_INVALID" }
    val number = (value as Number).toLong()
    require(number >= 0L) { "CELLULAR_CONTROL_RESPONSE_INVALID" }
    return number
}

internal fun JSONObject.requireRadioId(name: String): Int {
    val value = opt(name)
    // The accepted range is 1 to 16776415 inclusive.
    require(value is Int && value in 1 until 16776416) { "CELLULAR_CONTROL_RESPONSE_INVALID" }
    return value
}

internal fun JSONObject.requireBoolean(name: String): Boolean {
    // getBoolean can coerce the string "true", so the raw value's type is checked first.
    require(opt(name) is Boolean) { "CELLULAR_CONTROL_RESPONSE_INVALID" }
    return getBoolean(name)
}

internal fun JSONObject.requireTalkgroups(name: String): Set<Int> {
    // A missing or non-array field throws JSONException here instead of the shared error code.
    val values = getJSONArray(name)
    require(values.length() <= 1024) { "CELLULAR_CONTROL_RESPONSE_INVALID" }
    val talkgroups = List(values.length()) { index ->
        val value = values.opt(index)
        require(value is Int) { "CELLULAR_CONTROL_RESPONSE_INVALID" }
        value
    }
    // Talkgroups must be in range, strictly ascending and free of duplicates.
    require(
        talkgroups.all { it in 1 until 16776416 } &&
            talkgroups == talkgroups.sorted() &&
            talkgroups.toSet().size == talkgroups.size,
    ) { "CELLULAR_CONTROL_RESPONSE_INVALID" }
    // toSet keeps the ascending iteration order proven above.
    return talkgroups.toSet()
}

internal fun JSONObject.requireMembershipEntitlements(
    expectedNetworkId: String,
    expectedRadioId: Int,
    expectedCertificateId: String,
    sessionExpiresAt: Instant,
    certificateExpiresAt: Instant,
    now: Instant,
): List<CellularMembershipTalkgroupEntitlementV1> {
    // A missing field or a non-array value fails with the entitlements code.
    val values = opt("membershipTalkgroupEntitlements") as? JSONArray
        ?: error("CELLULAR_SESSION_MEMBERSHIP_ENTITLEMENTS_INVALID")
    require(values.length() <= 1024) { "CELLULAR_SESSION_MEMBERSHIP_ENTITLEMENTS_INVALID" }
    val seenTalkgroups = mutableSetOf<Int>()
    val entitlements = List(values.length()) { index ->
        val value = values.opt(index) as? JSONObject
            ?: error("CELLULAR_SESSION_MEMBERSHIP_ENTITLEMENTS_INVALID")
        // Each entry must have exactly these ten keys, no more and no fewer.
        require(
            value.length() == 10 &&
                value.keys().asSequence().toSet() == setOf(
                    "networkId",
                    "talkgroupId",
                    "radioId",
                    "certificateId",
                    "role",
                    "maximumPriority",
                    "emergencyAllowed",
                    "authorizationEvidenceId",
                    "issuedAtMs",
                    "expiresAtMs",
                ),
        ) { "CELLULAR_SESSION_MEMBERSHIP_ENTITLEMENTS_INVALID" }
        val networkId = value.requireIdentifier("networkId", 8, 128)
        val talkgroupId = value.requireRadioId("talkgroupId")
        val radioId = value.requireRadioId("radioId")
        val certificateId = value.requireOpaque("certificateId")
        // The role must exactly match a constant name; the valueOf exception is turned into null
        // and then into the error.
        val role = (value.opt("role") as? String)
            ?.let { runCatching { CellularTalkgroupMembershipRoleV1.valueOf(it) }.getOrNull() }
            ?: error("CELLULAR_SESSION_MEMBERSHIP_ENTITLEMENTS_INVALID")
        // The priority must parse as an Int; a Long or fractional value fails.
        val maximumPriority = value.opt("maximumPriority") as? Int
            ?: error("CELLULAR_SESSION_MEMBERSHIP_ENTITLEMENTS_INVALID")
        val emergencyAllowed = value.opt("emergencyAllowed") as? Boolean
            ?: error("CELLULAR_SESSION_MEMBERSHIP_ENTITLEMENTS_INVALID")
        val authorizationEvidenceId = value.requireOpaque("authorizationEvidenceId")
        val issuedAt = Instant.ofEpochMilli(value.requireLong("issuedAtMs"))
        val expiresAt = Instant.ofEpochMilli(value.requireLong("expiresAtMs"))
        // seenTalkgroups.add runs only after the earlier checks pass and returns false on a
        // duplicate. With now 1000, session expiry 5000 and certificate expiry 9000, issuedAt must
        // be at most 1000 and expiresAt between 5000 and 9000.
        require(
            networkId == expectedNetworkId &&
                radioId == expectedRadioId &&
                certificateId == expectedCertificateId &&
                seenTalkgroups.add(talkgroupId) &&
                maximumPriority in 0..100 &&
                !issuedAt.isAfter(now) &&
                expiresAt.isAfter(issuedAt) &&
                expiresAt.isAfter(now) &&
                !expiresAt.isBefore(sessionExpiresAt) &&
                !expiresAt.isAfter(certificateExpiresAt),
        ) { "CELLULAR_SESSION_MEMBERSHIP_ENTITLEMENTS_INVALID" }
        CellularMembershipTalkgroupEntitlementV1(
            networkId = networkId,
            talkgroupId = talkgroupId,
            radioId = radioId,
            certificateId = certificateId,
            role = role,
            maximumPriority = maximumPriority,
            emergencyAllowed = emergencyAllowed,
            authorizationEvidenceId = authorizationEvidenceId,
            issuedAt = issuedAt,
            expiresAt = expiresAt,
        )
    }
    // Duplicates were already rejected, so this ascending check makes the talkgroup order strictly
    // increasing.
    require(entitlements.map { it.talkgroupId } == entitlements.map { it.talkgroupId }.sorted()) {
        "CELLULAR_SESSION_MEMBERSHIP_ENTITLEMENTS_INVALID"
    }
    return entitlements
}

/** Accepts only unpadded URL-safe Base64 that re-encodes to the same text and decodes to an allowed size. */
private fun canonicalBase64Url(value: String, minimum: Int, maximum: Int): Boolean {
    // The pattern excludes '=', so padded input fails before decoding.
    if (!Regex("[A-Za-z0-9_-]+").matches(value)) {
        return false
    }
    val decoded = runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull() ?: return false
    return try {
        // The re-encode check rejects nonzero trailing bits: "AB" decodes to one zero byte, which
        // re-encodes as "AA", so "AB" fails.
        decoded.size in minimum..maximum &&
            Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value
    } finally {
        decoded.fill(0)
    }
}

/**
 * The output is 64 lowercase hex characters, the same form requireSha256 accepts.
 */
internal fun sha256Hex(value: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it.toInt() and 0xff) }
