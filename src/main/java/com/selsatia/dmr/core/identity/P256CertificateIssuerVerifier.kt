/*
 * Checks an ES256 signature over a message against a pinned issuer key, returning false on any
 * algorithm, fingerprint or curve mismatch before running ECDSA.
 */
package com.selsatia.dmr.core.identity

import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec

class P256CertificateIssuerVerifier : CertificateIssuerVerifier {
    override fun verify(
        certificateAlgorithm: String,
        trust: IssuerTrustConfiguration,
        canonicalSignatureMessage: ByteArray,
        signature: ByteArray
    ): Boolean {
        if (certificateAlgorithm != "ES256") return false
        if (trust.expectedCertificateAlgorithm != certificateAlgorithm) return false
        if (trust.trustedIssuerKeyAlgorithm != "EC") return false
        if (!isCanonicalP256EcdsaSignature(signature)) return false
        // Works on a copy so the finally block can zero it without changing the configuration's
        // array.
        val spki = trust.trustedIssuerPublicKeySpkiDer.copyOf()
        return try {
            // Only 64 lowercase hex characters are accepted as the pinned fingerprint.
            if (!trust.trustedIssuerPublicKeySpkiSha256.matches(Regex("[a-f0-9]{64}"))) return false
            if (sha256Hex(spki) != trust.trustedIssuerPublicKeySpkiSha256) return false
            // If the key decodes to a non-EC type, the safe cast makes the result false.
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)) as? ECPublicKey
                ?: return false
            if (key.algorithm != "EC") return false
            if (!hasExactP256Parameters(key)) return false
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(canonicalSignatureMessage)
                verify(signature)
            }
        } catch (_: Exception) {
            false
        } finally {
            // Wipe the copied key material
            spki.fill(0)
        }
    }
}
