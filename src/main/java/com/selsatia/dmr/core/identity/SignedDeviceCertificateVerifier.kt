/*
 * Checks a signed device certificate: a strict UTF-8 JSON object holding exactly an algorithm, a
 * base64url payload and a base64url signature, which must also be byte-for-byte canonical. Checks
 * run in a fixed order: trust settings and the expected device key, size and encoding, the
 * algorithm, signature length, canonical form, the issuer signature via the injected
 * CertificateIssuerVerifier, and only then the signed claims and time window. verify runs the work
 * against a private copy of the issuer key, and both layers zero their byte buffers in finally
 * blocks, whether verification passes or fails. Each rejection goes through identityFailure with a
 * reason code.
 */
package com.selsatia.dmr.core.identity

import org.json.JSONObject

class SignedDeviceCertificateVerifier(private val issuerVerifier: CertificateIssuerVerifier) {
  fun verify(
    canonicalCertificateUtf8: ByteArray,
    trust: IssuerTrustConfiguration,
    expectedDeviceKey: DeviceKeyBinding,
    expectedDeviceKeyFingerprintSha256: String,
    nowMs: Long,
  ): VerifiedSignedDeviceCertificate {
    // Verify against a private copy of the issuer key so the caller's array cannot change mid-check.
    val isolatedPublicKey = trust.trustedIssuerPublicKeySpkiDer.copyOf()
    // Only the key array is swapped; every other trust setting is carried over by the copy.
    val isolatedTrust = trust.copy(trustedIssuerPublicKeySpkiDer = isolatedPublicKey)
    try {
      return verifyWithStableTrust(
        canonicalCertificateUtf8,
        isolatedTrust,
        expectedDeviceKey,
        expectedDeviceKeyFingerprintSha256,
        nowMs,
      )
    } finally {
      // This runs on success and on failure; it clears only the copy, never the caller's array.
      isolatedPublicKey.fill(0)
    }
  }

  private fun verifyWithStableTrust(
    canonicalCertificateUtf8: ByteArray,
    trust: IssuerTrustConfiguration,
    expectedDeviceKey: DeviceKeyBinding,
    expectedDeviceKeyFingerprintSha256: String,
    nowMs: Long,
  ): VerifiedSignedDeviceCertificate {
    // The trust settings are checked before any certificate byte is read, so a bad configuration
    // is reported ahead of certificate errors.
    validateTrust(trust, nowMs)
    if (
      expectedDeviceKey.algorithm != "EC" ||
      expectedDeviceKey.curve != "P-256" ||
      !Regex("[a-f0-9]{64}").matches(expectedDeviceKeyFingerprintSha256)
    ) {
      identityFailure("EXPECTED_DEVICE_KEY_INVALID")
    }
    if (
      canonicalCertificateUtf8.isEmpty() ||
      canonicalCertificateUtf8.size > 98_304
    ) {
      identityFailure("CERTIFICATE_ENCODING_INVALID")
    }
    val canonicalEnvelopeText =
      decodeUtf8Strict(canonicalCertificateUtf8, "CERTIFICATE_ENCODING_INVALID")
    val root = parseJsonObject(canonicalEnvelopeText, "CERTIFICATE_ENCODING_INVALID")
    // A missing or extra top-level key rejects the envelope.
    requireExactKeys(
      root,
      setOf("algorithm", "payloadBase64Url", "signatureBase64Url"),
      "CERTIFICATE_ENCODING_INVALID",
    )
    val algorithm = root.string("algorithm", "CERTIFICATE_ENCODING_INVALID")
    val payloadBase64Url = root.string("payloadBase64Url", "CERTIFICATE_ENCODING_INVALID")
    val signatureBase64Url = root.string("signatureBase64Url", "CERTIFICATE_ENCODING_INVALID")
    if (algorithm != trust.expectedCertificateAlgorithm) {
      identityFailure("CERTIFICATE_ALGORITHM_INVALID")
    }
    val payloadBytes =
      decodeCanonicalBase64Url(
        payloadBase64Url,
        minimumBytes = 1,
        maximumBytes = 65_536,
        "CERTIFICATE_ENCODING_INVALID",
      )
    // Ed25519 signatures must be exactly 64 bytes; ES256 allows 8 to 72 bytes and is checked
    // further by isCanonicalP256EcdsaSignature.
    val signatureLengthRange = when (algorithm) {
      "Ed25519" -> 64..64
      "ES256" -> 8..72
      else -> identityFailure("CERTIFICATE_ALGORITHM_INVALID")
    }
    val signatureBytes =
      decodeCanonicalBase64Url(
        signatureBase64Url,
        minimumBytes = signatureLengthRange.first,
        maximumBytes = signatureLengthRange.last,
        "CERTIFICATE_ENCODING_INVALID",
      )
    // It is nullable so the finally block zeroes it only if it was built.
    var messageBytes: ByteArray? = null
    try {
      if (algorithm == "ES256") {
        if (!isCanonicalP256EcdsaSignature(signatureBytes)) {
          identityFailure("CERTIFICATE_SIGNATURE_INVALID")
        }
      }
      val canonicalEnvelope =
        canonicalCertificateEnvelope(algorithm, payloadBase64Url, signatureBase64Url)
      // Rebuilding the envelope from the three decoded values and comparing it with the received
      // text rejects any other spelling of the same fields, such as different whitespace, key
      // order or escaping.
      if (canonicalEnvelope != canonicalEnvelopeText) {
        identityFailure("CERTIFICATE_ENCODING_NONCANONICAL")
      }
      // The signed message is built from the algorithm and the decoded payload bytes, not from the
      // base64 text.
      messageBytes = certificateSignatureMessage(algorithm, payloadBytes)
      val algorithmVerified =
        try {
          issuerVerifier.verify(algorithm, trust, messageBytes, signatureBytes)
        } catch (e: Exception) {
          // A thrown exception means the check could not run, which is kept apart from a false
          // result, meaning a bad signature.
          identityFailure("CERTIFICATE_TRUST_UNAVAILABLE", e)
        }
      if (!algorithmVerified) {
        identityFailure("CERTIFICATE_SIGNATURE_INVALID")
      }
      // Claims are parsed only after the signature holds.
      val claims = parseCanonicalClaims(decodeUtf8Strict(payloadBytes, "CERTIFICATE_PAYLOAD_INVALID"))
      if (claims.issuer != trust.expectedIssuer || claims.networkId != trust.expectedNetworkId) {
        identityFailure("CERTIFICATE_SCOPE_MISMATCH")
      }
      if (
        claims.deviceKeyAlgorithm != expectedDeviceKey.algorithm ||
        claims.deviceKeyCurve != expectedDeviceKey.curve
      ) {
        identityFailure("CERTIFICATE_DEVICE_KEY_BINDING_MISMATCH")
      }
      if (claims.devicePublicKeySpkiSha256 != expectedDeviceKeyFingerprintSha256) {
        identityFailure("CERTIFICATE_DEVICE_KEY_FINGERPRINT_MISMATCH")
      }
      // Example: issued at 1,000 and expiring at 61,000 gives 60,000 ms, which must not exceed the
      // trust maximum.
      val lifetimeMs = claims.expiresAtMs - claims.issuedAtMs
      if (
        claims.expiresAtMs <= claims.issuedAtMs ||
        lifetimeMs > trust.maximumCertificateLifetimeMs
      ) {
        identityFailure("CERTIFICATE_LIFETIME_INVALID")
      }
      // Example: issued at 10,000 with 2,000 ms skew accepts now = 8,000 and rejects 7,999; now
      // equal to expiresAtMs is already expired.
      if (
        nowMs < claims.issuedAtMs - trust.allowedClockSkewMs ||
        nowMs >= claims.expiresAtMs
      ) {
        identityFailure("CERTIFICATE_NOT_CURRENT")
      }
      return VerifiedSignedDeviceCertificate(
        canonicalCertificateJson = canonicalEnvelopeText,
        claims = claims,
        verifiedAtMs = nowMs,
        trustedIssuerKeyId = trust.trustedIssuerKeyId,
      )
    } finally {
      // Buffers are zeroed on every exit, including each failure above.
      messageBytes?.fill(0)
      payloadBytes.fill(0)
      signatureBytes.fill(0)
    }
  }
}
