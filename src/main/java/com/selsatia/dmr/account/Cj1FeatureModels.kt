/*
 * Shared safety constants for the feature, and conversion of a CJ1 signed configuration envelope
 * into the verifier's envelope type. The conversion decodes the signature strictly and turns any
 * decoding failure into an AccountProtocolException with a fixed code. Timestamps become
 * fixed-width UTC strings, and the payload JSON becomes UTF-8 bytes.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.identity.SignedConfigurationEnvelope

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64

internal const val DIRECT_ONLY_TOPOLOGY = "DIRECT_ONLY"

/**
 * Checked together with DIRECT_ONLY_TOPOLOGY by the safety contract, so a nearby link may be a
 * single hop only.
 */
internal const val DIRECT_ONLY_HOP_COUNT = 1

internal val AUTOMATIC_HANDOFF_REASONS: Set<Cj1HandoffReason> =
    setOf(
        Cj1HandoffReason.SIGNAL_LOSS,
        Cj1HandoffReason.RECOVERY,
        Cj1HandoffReason.POLICY,
    )

internal val REQUIRED_DIAGNOSTIC_EXCLUSIONS: Set<String> =
    setOf(
        "audio",
        "transcripts",
        "preciseLocation",
        "credentials",
        "tokens",
        "privateKeys",
    )

/**
 * Always writes three fraction digits in UTC, so an instant at 12:00:05.1 UTC renders as
 * 12:00:05.100Z after the date.
 */
private val CJ1_CANONICAL_TIMESTAMP_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withZone(ZoneOffset.UTC)

fun Cj1SignedConfigurationEnvelope.toVerifierEnvelope(): SignedConfigurationEnvelope {
    // The signature must be canonical unpadded base64url of exactly 64 raw bytes.
    val rawSignature =
        try {
            // Re-encoding the decoded bytes must reproduce the input exactly, so padded text or
            // any other spelling of the same bytes is rejected.
            Base64.getUrlDecoder().decode(signature).also { decoded ->
                require(Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == signature)
                require(decoded.size == 64)
            }
        } catch (exception: Throwable) {
            // Catching Throwable maps both decoder errors and failed require checks to this single
            // error code.
            throw AccountProtocolException("CJ1_CONFIGURATION_SIGNATURE_INVALID", exception)
        }

    return SignedConfigurationEnvelope(
        version = version,
        id = id,
        keyId = keyId,
        audience = audience,
        nonce = nonce,
        issuedAt = CJ1_CANONICAL_TIMESTAMP_FORMATTER.format(issuedAt),
        notBefore = CJ1_CANONICAL_TIMESTAMP_FORMATTER.format(notBefore),
        expiresAt = CJ1_CANONICAL_TIMESTAMP_FORMATTER.format(expiresAt),
        canonicalPayloadUtf8 = canonicalPayloadJson.toByteArray(Charsets.UTF_8),
        signature = rawSignature,
    )
}
