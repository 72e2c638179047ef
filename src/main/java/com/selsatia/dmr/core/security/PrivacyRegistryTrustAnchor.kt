/*
 * Builds a trust anchor that pairs a registry ID and key ID with an EC public key and a minimum
 * sequence. The private constructor leaves the es256P256 factory as the only way to create one.
 * The factory checks both identifiers and the sequence floor, decodes the base64url SPKI text, and
 * parses the decoded bytes with the platform KeyFactory. It wipes those bytes whether parsing
 * succeeds or fails, and rejects any key that is not exactly P-256.
 */
package com.selsatia.dmr.core.security

import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec

class PrivacyRegistryTrustAnchor private constructor(
    val registryId: String,
    val keyId: String,
    val minimumSequence: Long,
    internal val publicKey: ECPublicKey
) {
    companion object {
        fun es256P256(
            registryId: String,
            keyId: String,
            publicKeySpkiBase64Url: String,
            minimumSequence: Long = 1
        ): PrivacyRegistryTrustAnchor {
            require(isIdentifier(registryId)) { "Invalid privacy registry ID." }
            require(isIdentifier(keyId)) { "Invalid privacy registry key ID." }
            require(minimumSequence >= 1) { "Privacy registry sequence floor must be positive." }
            val keyBytes = decodeCanonicalBase64Url(
                publicKeySpkiBase64Url,
                64,
                512
            ) ?: throw IllegalArgumentException("Invalid privacy registry public key encoding.")
            // A parse exception here is rethrown as IllegalArgumentException. A key that is not an
            // ECPublicKey becomes null through the safe cast and fails the check below.
            val key = try {
                KeyFactory.getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(keyBytes)) as? ECPublicKey
            } catch (error: Exception) {
                throw IllegalArgumentException("Invalid privacy registry public key.", error)
            } finally {
                // Wipe the decoded key material once it has been parsed.
                keyBytes.fill(0)
            }
            require(key != null && isExactP256PublicKey(key)) {
                "Privacy registry trust key must be exactly EC P-256."
            }
            return PrivacyRegistryTrustAnchor(registryId, keyId, minimumSequence, key)
        }
    }
}
