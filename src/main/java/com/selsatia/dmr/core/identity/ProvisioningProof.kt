/*
 * Builds the byte message a device signs to prove it holds a provisioning grant's one-time secret:
 * a fixed domain prefix, the grant id, a zero byte and the SHA-256 of the secret. Inputs are
 * checked before any hashing, and the temporary grant-id and hash buffers are zeroed once copied
 * into the result.
 */
package com.selsatia.dmr.core.identity

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * The trailing NUL byte closes the prefix, so it is kept apart from the grant id bytes that
 * follow.
 */
private val PROVISIONING_PROOF_DOMAIN = "Linkd-DMR-provisioning-proof-v1\u0000".toByteArray(StandardCharsets.UTF_8)

// Message layout: domain || grantId || 0x00 || SHA-256(secret)
fun provisioningProofMessage(grantId: String, oneTimeSecretUtf8: ByteArray): ByteArray {
    if (!isOpaqueIdentifier(grantId) || !isCanonicalSecretUtf8(oneTimeSecretUtf8)) {
        identityFailure("PROVISIONING_REDEMPTION_INVALID")
    }
    val grantIdBytes = grantId.toByteArray(StandardCharsets.UTF_8)
    val secretHash = MessageDigest.getInstance("SHA-256").digest(oneTimeSecretUtf8)
    return try {
        ByteArray(PROVISIONING_PROOF_DOMAIN.size + grantIdBytes.size + 1 + secretHash.size).also { message ->
            var index = 0
            PROVISIONING_PROOF_DOMAIN.copyInto(message, index)
            index += PROVISIONING_PROOF_DOMAIN.size
            grantIdBytes.copyInto(message, index)
            index += grantIdBytes.size
            message[index++] = 0
            secretHash.copyInto(message, index)
        }
    } finally {
        // Runs in finally so these copies are wiped even if building the message throws; the
        // returned message itself still holds the hash.
        grantIdBytes.fill(0)
        secretHash.fill(0)
    }
}

/**
 * Needs exactly 43 bytes from the unpadded base64url alphabet, the encoded length of 32 raw bytes;
 * non-ASCII bytes become chars outside every range and fail.
 */
private fun isCanonicalSecretUtf8(secret: ByteArray): Boolean =
    secret.size == 43 && secret.all { byte ->
        val character = byte.toInt().toChar()
        character in 'A'..'Z' ||
            character in 'a'..'z' ||
            character in '0'..'9' ||
            character == '_' ||
            character == '-'
    }
