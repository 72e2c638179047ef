/*
 * Verifies a signed configuration envelope and turns it into a VerifiedSignedConfiguration, or
 * throws SignedConfigurationException with a code string. verify first runs validateEnvelope's
 * field, scope and time checks, then works on copies of the payload, signature and key. It
 * rebuilds the signed message with signedConfigurationSignatureMessage, checks the Ed25519
 * signature, and records a replay claim in the injected store. Only a first claim or an exact
 * retry of that claim is accepted. The copies are zeroed in a finally block whether verification
 * succeeds or throws.
 */
package com.selsatia.dmr.core.identity

import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.format.DateTimeParseException

class SignedConfigurationVerifier(
    private val replayStore: SignedConfigurationReplayStore,
) {
    suspend fun verify(
        envelope: SignedConfigurationEnvelope,
        trust: SignedConfigurationTrust,
        nowMs: Long,
    ): VerifiedSignedConfiguration {
        val times = validateEnvelope(envelope, trust, nowMs)
        // Copies let the finally block wipe these bytes without altering the caller's envelope or
        // trust map.
        val payload = envelope.canonicalPayloadUtf8.copyOf()
        val signature = envelope.signature.copyOf()
        // validateEnvelope already rejected unknown key ids; the elvis here only turns the
        // nullable lookup into a non-null value.
        val trustedKey = trust.trustedEd25519KeysById[envelope.keyId]
            ?: signedConfigurationFailure("SIGNED_CONFIG_KEY_ID_UNTRUSTED")
        val publicKeyBytes = trustedKey.copyOf()
        var signatureMessage: ByteArray? = null
        try {
            // Runs before any signature work, so a non-canonical payload is rejected even if
            // correctly signed; its result becomes canonicalPayloadJson.
            val canonical = SignedConfigurationCanonicalizer.requireCanonical(payload)
            val message = signedConfigurationSignatureMessage(envelope.copy(canonicalPayloadUtf8 = payload))
            // Held in the outer var so the finally block can zero the message if a later step
            // throws.
            signatureMessage = message
            val verifier = try {
                val publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(X509EncodedKeySpec(publicKeyBytes))
                Signature.getInstance("Ed25519").apply {
                    initVerify(publicKey)
                }
            } catch (exception: Exception) {
                signedConfigurationFailure("SIGNED_CONFIG_TRUST_UNAVAILABLE", exception)
            }
            val verified = try {
                verifier.update(message)
                verifier.verify(signature)
            } catch (_: SignatureException) {
                false
            }
            if (!verified) {
                signedConfigurationFailure("SIGNED_CONFIG_SIGNATURE_INVALID")
            }
            // The claim ties the nonce to this envelope id and the hash of the exact signed bytes,
            // and keeps it until the envelope's expiry.
            val claim = SignedConfigurationReplayClaim(
                nonce = envelope.nonce,
                envelopeId = envelope.id,
                signedMessageSha256 = sha256Hex(message),
                expiresAtMs = times.expiresAtMs,
            )
            val claimResult = try {
                replayStore.claim(claim)
            } catch (exception: Exception) {
                signedConfigurationFailure(
                    "SIGNED_CONFIG_REPLAY_STORE_UNAVAILABLE",
                    exception,
                )
            }
            // An exact retry is accepted and flagged as such, while CONFLICT rejects the envelope
            // as replayed.
            val disposition = when (claimResult) {
                SignedConfigurationReplayClaimResult.CLAIMED ->
                    SignedConfigurationReplayDisposition.FIRST_VERIFICATION
                SignedConfigurationReplayClaimResult.EXACT_RETRY ->
                    SignedConfigurationReplayDisposition.EXACT_RETRY
                SignedConfigurationReplayClaimResult.CONFLICT ->
                    signedConfigurationFailure("SIGNED_CONFIG_REPLAYED")
            }
            return VerifiedSignedConfiguration(
                envelopeId = envelope.id,
                keyId = envelope.keyId,
                audience = envelope.audience,
                deviceId = trust.expectedDeviceId,
                canonicalPayloadJson = canonical,
                payloadSha256 = sha256Hex(payload),
                verifiedAtMs = nowMs,
                expiresAtMs = times.expiresAtMs,
                replayDisposition = disposition,
            )
        } finally {
            // Wipe the copied payload, signature, key and message bytes.
            payload.fill(0)
            signature.fill(0)
            publicKeyBytes.fill(0)
            signatureMessage?.fill(0)
        }
    }

    private fun validateEnvelope(
        envelope: SignedConfigurationEnvelope,
        trust: SignedConfigurationTrust,
        nowMs: Long,
    ): ValidityTimes {
        // These checks use no cryptography and stop before any key is built or the store is
        // touched.
        if (nowMs < 0) signedConfigurationFailure("SIGNED_CONFIG_TIME_INVALID")
        if (envelope.version != 1) {
            signedConfigurationFailure("SIGNED_CONFIG_VERSION_UNSUPPORTED")
        }
        if (!ID_PATTERN.matches(envelope.id)) {
            signedConfigurationFailure("SIGNED_CONFIG_ID_INVALID")
        }
        if (!KEY_ID_PATTERN.matches(envelope.keyId)) {
            signedConfigurationFailure("SIGNED_CONFIG_KEY_ID_INVALID")
        }
        if (!NONCE_PATTERN.matches(envelope.nonce)) {
            signedConfigurationFailure("SIGNED_CONFIG_NONCE_INVALID")
        }
        if (envelope.audience != trust.expectedAudience) {
            signedConfigurationFailure("SIGNED_CONFIG_SCOPE_MISMATCH")
        }
        if (envelope.keyId !in trust.trustedEd25519KeysById) {
            signedConfigurationFailure("SIGNED_CONFIG_KEY_ID_UNTRUSTED")
        }
        // The payload must be 1 to 65536 bytes long.
        if (envelope.canonicalPayloadUtf8.isEmpty() ||
            envelope.canonicalPayloadUtf8.size > 65536
        ) {
            signedConfigurationFailure("SIGNED_CONFIG_PAYLOAD_INVALID")
        }
        // Ed25519 signatures are always 64 bytes, so any other length cannot verify.
        if (envelope.signature.size != 64) {
            signedConfigurationFailure("SIGNED_CONFIG_SIGNATURE_INVALID")
        }
        val issuedAt = canonicalTimestamp(envelope.issuedAt)
        val notBefore = canonicalTimestamp(envelope.notBefore)
        val expiresAt = canonicalTimestamp(envelope.expiresAt)
        // For example, issuedAt 0, notBefore 0 and expiresAt 1000 pass with maximumLifetimeMs
        // 1000, but expiresAt 1001 fails.
        if (notBefore < issuedAt ||
            expiresAt <= notBefore ||
            expiresAt - issuedAt > trust.maximumLifetimeMs
        ) {
            signedConfigurationFailure("SIGNED_CONFIG_VALIDITY_INVALID")
        }
        if (issuedAt > safeAdd(nowMs, trust.allowedClockSkewMs)) {
            signedConfigurationFailure("SIGNED_CONFIG_ISSUED_IN_FUTURE")
        }
        if (safeAdd(nowMs, trust.allowedClockSkewMs) < notBefore) {
            signedConfigurationFailure("SIGNED_CONFIG_NOT_YET_VALID")
        }
        // For example, nowMs 1000, skew 300 and expiresAt 700 give 700 >= 700, so the envelope is
        // expired. coerceAtLeast keeps the left side from going below zero.
        if ((nowMs - trust.allowedClockSkewMs).coerceAtLeast(0) >= expiresAt) {
            signedConfigurationFailure("SIGNED_CONFIG_EXPIRED")
        }
        return ValidityTimes(expiresAtMs = expiresAt)
    }
}

/**
 * Carries only the parsed expiry back to verify, which uses it for the replay claim and the
 * result.
 */
private data class ValidityTimes(
    val expiresAtMs: Long
)

/**
 * Regex.matches needs the whole string to match, so each value must fit its pattern exactly.
 */
private val ID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
private val KEY_ID_PATTERN = Regex("[A-Za-z0-9._-]{1,64}")
private val NONCE_PATTERN = Regex("[A-Za-z0-9_-]{22,128}")

/**
 * Returning Nothing lets calls stand in elvis expressions and when branches as values of any type.
 */
internal fun signedConfigurationFailure(code: String, cause: Throwable? = null): Nothing =
    throw SignedConfigurationException(code, cause)

/**
 * The bytes the issuer signs: a domain label and every envelope field but the signature, one a
 * line, then the canonical payload.
 */
internal fun signedConfigurationSignatureMessage(envelope: SignedConfigurationEnvelope): ByteArray {
    /**
     * Each header field is followed by a newline, trailing one included. The payload bytes come
     * right after the last newline.
     */
    val header = listOf(
        "LINKD-SIGNED-CONFIGURATION",
        envelope.version.toString(),
        envelope.id,
        envelope.keyId,
        envelope.audience,
        envelope.nonce,
        envelope.issuedAt,
        envelope.notBefore,
        envelope.expiresAt,
    ).joinToString(separator = "\n", postfix = "\n").toByteArray(StandardCharsets.UTF_8)
    return header + envelope.canonicalPayloadUtf8
}

/** An ISO-8601 UTC instant written exactly as Instant.toString() writes it, in epoch ms. */
private fun canonicalTimestamp(value: String): Long {
    // Parsing alone accepts other spellings of the same instant.
    val instant = try {
        Instant.parse(value)
    } catch (exception: DateTimeParseException) {
        signedConfigurationFailure("SIGNED_CONFIG_TIME_INVALID", exception)
    }
    // The round trip rejects forms that parse but print differently. For example, a fraction of
    // ".000" is dropped by Instant.toString(), so the strings no longer match.
    if (instant.toString() != value) signedConfigurationFailure("SIGNED_CONFIG_TIME_INVALID")
    return try {
        // Instants too far from the epoch to fit in a Long of milliseconds throw here and become
        // SIGNED_CONFIG_TIME_INVALID.
        instant.toEpochMilli()
    } catch (exception: ArithmeticException) {
        signedConfigurationFailure("SIGNED_CONFIG_TIME_INVALID", exception)
    }
}

/** Addition that stops at Long.MAX_VALUE instead of wrapping. */
private fun safeAdd(a: Long, b: Long): Long {
    val sum = a + b
    // Overflow makes the sum's sign differ from both operands, so both xors go negative. For
    // example, Long.MAX_VALUE - 1 plus 5 wraps negative and is returned as Long.MAX_VALUE.
    return if (((a xor sum) and (b xor sum)) < 0) Long.MAX_VALUE else sum
}
