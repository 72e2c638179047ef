/*
 * Validates and encodes device certificates issued by a configured issuer. validateTrust checks an
 * issuer trust configuration, including that the pinned SPKI bytes hash to the pinned hex digest.
 * parseCanonicalClaims turns a payload JSON string into DeviceCertificateClaims through exact-key,
 * type and range checks. It then re-serializes the claims with canonicalClaimsJson and requires
 * the result to equal the input exactly, so only one encoding of a claims set is accepted.
 * certificateSignatureMessage builds the bytes to sign or verify from a canonical payload,
 * canonicalCertificateEnvelope emits the outer JSON, and every rejection goes through
 * identityFailure with a code string.
 */
package com.selsatia.dmr.core.identity

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fixed prefix of every signature message; with its trailing NUL it is 32 UTF-8 bytes, and the NUL
 * separates it from the algorithm name that follows.
 */
private val CERTIFICATE_SIGNATURE_DOMAIN_UTF8 =
    "Linkd-DMR-device-certificate-v2\u0000".toByteArray(Charsets.UTF_8)

/**
 * Returns normally only when every check passes; otherwise it fails with
 * CERTIFICATE_TRUST_CONFIGURATION_INVALID.
 */
internal fun validateTrust(
    trust: IssuerTrustConfiguration,
    nowMs: Long,
) {
    // Lifetime must be from one minute up to 31_622_400_000 ms (366 days), and nowMs must be
    // non-negative and below 2^53. The SPKI digest is recomputed from the DER bytes, so a pinned
    // hash that does not match the pinned key fails here.
    val valid =
        isIssuerIdentifier(trust.expectedIssuer) &&
            isNetworkIdentifier(trust.expectedNetworkId) &&
            trust.trustedIssuerKeyId.matches(Regex("[A-Za-z0-9._:-]{3,128}")) &&
            trust.expectedCertificateAlgorithm in setOf("Ed25519", "ES256") &&
            trust.expectedCertificateAlgorithm.isIssuerAlgorithmKeyPair(trust.trustedIssuerKeyAlgorithm) &&
            trust.trustedIssuerPublicKeySpkiDer.size in 32..4096 &&
            trust.trustedIssuerPublicKeySpkiSha256.matches(Regex("[a-f0-9]{64}")) &&
            sha256Hex(trust.trustedIssuerPublicKeySpkiDer) == trust.trustedIssuerPublicKeySpkiSha256 &&
            trust.maximumCertificateLifetimeMs >= 60_000L &&
            trust.maximumCertificateLifetimeMs <= 31_622_400_000L &&
            trust.allowedClockSkewMs >= 0 &&
            trust.allowedClockSkewMs <= 60_000L &&
            nowMs >= 0 &&
            nowMs < 9_007_199_254_740_992L
    if (!valid) identityFailure("CERTIFICATE_TRUST_CONFIGURATION_INVALID")
}

/**
 * ES256 pairs only with an "EC" issuer key and Ed25519 only with an Ed25519 key; any other
 * combination is false.
 */
private fun String.isIssuerAlgorithmKeyPair(publicKeyAlgorithm: String): Boolean =
    (this == "Ed25519" && publicKeyAlgorithm == "Ed25519") ||
        (this == "ES256" && publicKeyAlgorithm == "EC")

internal fun parseCanonicalClaims(payloadJson: String): DeviceCertificateClaims {
    // Malformed JSON, or any exception thrown by JSONObject, is reported as
    // CERTIFICATE_PAYLOAD_INVALID.
    val json = parseJsonObject(payloadJson, "CERTIFICATE_PAYLOAD_INVALID")
    // Missing or extra keys fail before any field is read; a wrong value type still fails inside
    // each accessor below.
    requireExactKeys(
        json,
        setOf(
            "certificateId",
            "issuer",
            "networkId",
            "radioId",
            "alias",
            "deviceKeyAlgorithm",
            "deviceKeyCurve",
            "devicePublicKeySpkiSha256",
            "allowedTalkgroupIds",
            "privateCallsAllowed",
            "role",
            "issuedAtMs",
            "expiresAtMs",
            "revocationEpoch",
        ),
        "CERTIFICATE_PAYLOAD_INVALID",
    )
    val certificateId = json.string("certificateId", "CERTIFICATE_PAYLOAD_INVALID")
    val issuer = json.string("issuer", "CERTIFICATE_PAYLOAD_INVALID")
    val networkId = json.string("networkId", "CERTIFICATE_PAYLOAD_INVALID")
    val radioId = json.safeLong("radioId", "CERTIFICATE_PAYLOAD_INVALID")
    val rawAlias = json.string("alias", "CERTIFICATE_PAYLOAD_INVALID")
    val deviceKeyAlgorithm = json.string("deviceKeyAlgorithm", "CERTIFICATE_PAYLOAD_INVALID")
    val deviceKeyCurve = json.string("deviceKeyCurve", "CERTIFICATE_PAYLOAD_INVALID")
    val devicePublicKeySpkiSha256 = json.string("devicePublicKeySpkiSha256", "CERTIFICATE_PAYLOAD_INVALID")
    val allowedTalkgroupIds = json.longArray("allowedTalkgroupIds", "CERTIFICATE_PAYLOAD_INVALID")
    val privateCallsAllowed = json.boolean("privateCallsAllowed", "CERTIFICATE_PAYLOAD_INVALID")
    val roleName = json.string("role", "CERTIFICATE_PAYLOAD_INVALID")
    val issuedAtMs = json.safeLong("issuedAtMs", "CERTIFICATE_PAYLOAD_INVALID")
    val expiresAtMs = json.safeLong("expiresAtMs", "CERTIFICATE_PAYLOAD_INVALID")
    val revocationEpoch = json.safeLong("revocationEpoch", "CERTIFICATE_PAYLOAD_INVALID")
    // An unknown or wrongly cased role name makes valueOf throw, which is reported as
    // DEVICE_ROLE_INVALID with the cause attached.
    val role =
        runCatching {
            DeviceRole.valueOf(roleName)
        }.getOrElse {
            identityFailure("DEVICE_ROLE_INVALID", it)
        }
    // The alias is trimmed before validation. The canonical comparison below then uses the trimmed
    // alias, so a payload alias with surrounding whitespace passes these checks but fails as
    // noncanonical.
    val alias = rawAlias.trim()
    // Range checks run on the raw long values before the radio id is narrowed to Int.
    val valid =
        certificateId.matches(Regex("[A-Za-z0-9_-]{16,128}")) &&
            isIssuerIdentifier(issuer) &&
            isNetworkIdentifier(networkId) &&
            radioId in 1L..16_776_415L &&
            alias.length in 1..64 &&
            alias.all { it >= ' ' && it != '\u007f' } &&
            isValidDeviceKeyPair(deviceKeyAlgorithm, deviceKeyCurve) &&
            devicePublicKeySpkiSha256.matches(Regex("[a-f0-9]{64}")) &&
            allowedTalkgroupIds.size <= 1024 &&
            allowedTalkgroupIds.all { it >= 1 } &&
            allowedTalkgroupIds.toSet().size == allowedTalkgroupIds.size &&
            issuedAtMs >= 0 &&
            expiresAtMs > issuedAtMs &&
            expiresAtMs - issuedAtMs <= 31_622_400_000L &&
            revocationEpoch >= 0
    if (!valid) identityFailure("CERTIFICATE_CLAIMS_INVALID")
    // radioId.toInt() cannot overflow because the checks above cap it at 16_776_415.
    val claims =
        DeviceCertificateClaims(
            certificateId = certificateId,
            issuer = issuer,
            networkId = networkId,
            radioId = radioId.toInt(),
            alias = alias,
            deviceKeyAlgorithm = deviceKeyAlgorithm,
            deviceKeyCurve = deviceKeyCurve,
            devicePublicKeySpkiSha256 = devicePublicKeySpkiSha256,
            allowedTalkgroupIds = allowedTalkgroupIds,
            privateCallsAllowed = privateCallsAllowed,
            role = role,
            issuedAtMs = issuedAtMs,
            expiresAtMs = expiresAtMs,
            revocationEpoch = revocationEpoch,
        )
    // Rejects a valid payload that is not in the exact form canonicalClaimsJson produces, such as
    // one with whitespace, a different key order or unsorted talkgroups. For example, [9,3] parses
    // but is re-emitted as [3,9], so the strings differ.
    if (canonicalClaimsJson(claims) != payloadJson) {
        identityFailure("CERTIFICATE_PAYLOAD_NONCANONICAL")
    }
    return claims
}

/**
 * Writes the keys in a fixed order with no whitespace; the values are not validated here.
 */
fun canonicalCertificateEnvelope(
    algorithm: String,
    payloadBase64Url: String,
    signatureBase64Url: String,
): String =
    "{" +
        "\"algorithm\":${jsonString(algorithm)}," +
        "\"payloadBase64Url\":${jsonString(payloadBase64Url)}," +
        "\"signatureBase64Url\":${jsonString(signatureBase64Url)}" +
        "}"

// Signed message layout: domain tag || algorithm || 0x00 || canonical payload.
fun certificateSignatureMessage(
    algorithm: String,
    canonicalPayloadUtf8: ByteArray,
): ByteArray {
    // Accepts only the two certificate algorithms and a payload of 1 to 65536 bytes.
    if (algorithm !in setOf("Ed25519", "ES256") ||
        canonicalPayloadUtf8.isEmpty() ||
        canonicalPayloadUtf8.size > 65536
    ) {
        identityFailure("CERTIFICATE_ENCODING_INVALID")
    }
    val algorithmUtf8 = algorithm.toByteArray(Charsets.UTF_8)
    // For Ed25519 and a 100-byte payload the output is 32 + 7 + 1 + 100 = 140 bytes; the zero byte
    // keeps the algorithm name and the payload apart.
    try {
        return ByteArray(
            CERTIFICATE_SIGNATURE_DOMAIN_UTF8.size +
                algorithmUtf8.size +
                1 +
                canonicalPayloadUtf8.size,
        ).also { output ->
            var offset = 0
            CERTIFICATE_SIGNATURE_DOMAIN_UTF8.copyInto(output, offset)
            offset += CERTIFICATE_SIGNATURE_DOMAIN_UTF8.size
            algorithmUtf8.copyInto(output, offset)
            offset += algorithmUtf8.size
            output[offset] = 0
            offset += 1
            canonicalPayloadUtf8.copyInto(output, offset)
        }
    } finally {
        // Clears the temporary algorithm bytes whether or not the copy succeeds; the returned
        // array and the caller's payload are left untouched.
        algorithmUtf8.fill(0)
    }
}

/**
 * Sorts talkgroups ascending and uses fixed key order with no whitespace, so claims that differ
 * only in talkgroup order serialize identically; parseCanonicalClaims relies on this output
 * exactly.
 */
fun canonicalClaimsJson(claims: DeviceCertificateClaims): String {
    val sortedTalkgroups = claims.allowedTalkgroupIds.sorted()
    return "{" +
        "\"certificateId\":${jsonString(claims.certificateId)}," +
        "\"issuer\":${jsonString(claims.issuer)}," +
        "\"networkId\":${jsonString(claims.networkId)}," +
        "\"radioId\":${claims.radioId}," +
        "\"alias\":${jsonString(claims.alias)}," +
        "\"deviceKeyAlgorithm\":${jsonString(claims.deviceKeyAlgorithm)}," +
        "\"deviceKeyCurve\":${jsonString(claims.deviceKeyCurve)}," +
        "\"devicePublicKeySpkiSha256\":${jsonString(claims.devicePublicKeySpkiSha256)}," +
        "\"allowedTalkgroupIds\":[${sortedTalkgroups.joinToString(",")}]," +
        "\"privateCallsAllowed\":${claims.privateCallsAllowed}," +
        "\"role\":${jsonString(claims.role.name)}," +
        "\"issuedAtMs\":${claims.issuedAtMs}," +
        "\"expiresAtMs\":${claims.expiresAtMs}," +
        "\"revocationEpoch\":${claims.revocationEpoch}" +
        "}"
}

/**
 * Device keys are either Ed25519 on curve Ed25519 or EC on P-256.
 */
private fun isValidDeviceKeyPair(
    algorithm: String,
    curve: String,
): Boolean = (algorithm == "Ed25519" && curve == "Ed25519") || (algorithm == "EC" && curve == "P-256")

internal fun parseJsonObject(
    value: String,
    failureCode: String,
): JSONObject =
    try {
        JSONObject(value)
    } catch (e: Exception) {
        identityFailure(failureCode, e)
    }

internal fun requireExactKeys(
    json: JSONObject,
    expected: Set<String>,
    failureCode: String,
) {
    val actual = json.keys().asSequence().toSet()
    // Fails on any difference in key count or key names.
    if (json.length() != expected.size || actual != expected) identityFailure(failureCode)
}

/**
 * Returns the value only if it is a JSON string; a missing key, null or a number all fail with the
 * given code.
 */
internal fun JSONObject.string(
    key: String,
    failureCode: String,
): String = opt(key) as? String ?: identityFailure(failureCode)

/**
 * Only a real JSON boolean passes; the string "true" fails.
 */
private fun JSONObject.boolean(
    key: String,
    failureCode: String,
): Boolean = opt(key) as? Boolean ?: identityFailure(failureCode)

/**
 * Accepts only values that org.json stored as Int or Long, and then requires 0 ≤ value < 2^53. A
 * decimal such as 1.5 arrives as a Double and fails, as does any negative number.
 */
private fun JSONObject.safeLong(
    key: String,
    failureCode: String,
): Long =
    when (val value = opt(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> identityFailure(failureCode)
    }.also { if (it !in 0L until 9_007_199_254_740_992L) identityFailure(failureCode) }

private fun JSONObject.longArray(
    key: String,
    failureCode: String,
): List<Long> {
    val array = opt(key) as? JSONArray ?: identityFailure(failureCode)
    // The length cap is checked before any element is converted, so an oversized array fails
    // without its elements being read.
    if (array.length() > 1024) identityFailure(failureCode)
    // Each element follows the same Int/Long and 0 to 2^53 rule as safeLong, and order is kept as
    // given.
    return List(array.length()) { index ->
        when (val value = array.opt(index)) {
            is Int -> value.toLong()
            is Long -> value
            else -> identityFailure(failureCode)
        }.also { if (it !in 0L until 9_007_199_254_740_992L) identityFailure(failureCode) }
    }
}
