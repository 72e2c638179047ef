/*
 * Seals and opens byte payloads with AES-GCM under a caller-supplied key, packing the IV and
 * ciphertext behind a fixed header. Both directions add the same framed associated-data context to
 * the cipher, so an envelope opens only with the same key and the same associated data. Every
 * failure while opening surfaces as LocalAtRestEnvelopeInvalidException, except an out-of-range
 * associated-data size. Temporary IV, ciphertext and context buffers are zero-filled once the call
 * finishes.
 */
package com.selsatia.dmr.core.security

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM local-at-rest encryption envelope.
 *
 * Envelope v1 layout:
 * magic[8] | versionByte[1] | ivLength[1] | ciphertextLength[4 BE] | iv | ciphertext+tag.
 *
 * The [associatedData] is bound through a versioned, length-framed authenticated context.
 */
internal class AesGcmLocalAtRestEnvelope(private val key: SecretKey) {
    /**
     * Sizes are checked before the cipher is created. The cipher is initialised without
     * parameters, so the provider generates the IV. The result is a new array, so wiping iv and
     * ciphertext afterwards leaves it intact.
     */
    fun seal(plaintext: ByteArray, associatedData: ByteArray): ByteArray {
        requireInputs(plaintext.size, associatedData)
        var iv: ByteArray? = null
        var ciphertext: ByteArray? = null
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key) }
            // copyOf keeps the later wipe away from the cipher's own IV array. A missing IV is
            // rejected before any encryption takes place.
            iv = cipher.iv?.copyOf() ?: throw LocalAtRestEnvelopeInvalidException()
            require(iv.size == IV_BYTES) { "LOCAL_AT_REST_ENCRYPTION_IV_UNAVAILABLE" }
            val context = authenticatedContext(associatedData)
            try { cipher.updateAAD(context) } finally { context.fill(0) }
            ciphertext = cipher.doFinal(plaintext)
            return ByteBuffer.allocate(HEADER_BYTES + iv.size + ciphertext.size)
                .put(MAGIC)
                .put(FORMAT_VERSION)
                .put(iv.size.toByte())
                .putInt(ciphertext.size)
                .put(iv)
                .put(ciphertext)
                .array()
        } finally {
            iv?.fill(0)
            ciphertext?.fill(0)
        }
    }

    /**
     * This check sits outside the try, so a bad associated-data size throws a plain
     * IllegalArgumentException rather than the envelope exception.
     */
    fun open(envelope: ByteArray, associatedData: ByteArray): ByteArray {
        require(associatedData.size in 1..MAXIMUM_ASSOCIATED_DATA_BYTES) {
            "Invalid local at-rest associated data."
        }
        var iv: ByteArray? = null
        var ciphertext: ByteArray? = null
        try {
            // The smallest accepted envelope is 14 + 12 + 16 = 42 bytes: the header, the IV and a
            // tag over an empty ciphertext.
            if (envelope.size !in MINIMUM_ENVELOPE_BYTES..MAXIMUM_ENVELOPE_BYTES) {
                throw IllegalArgumentException("Invalid local at-rest envelope size.")
            }
            val input = ByteBuffer.wrap(envelope)
            val magic = ByteArray(MAGIC.size)
            input.get(magic)
            try {
                // MessageDigest.isEqual compares in time that does not depend on where the bytes
                // differ.
                require(MessageDigest.isEqual(MAGIC, magic)) { "Invalid local at-rest envelope magic." }
            } finally { magic.fill(0) }
            require(input.get() == FORMAT_VERSION) { "Unsupported local at-rest envelope version." }
            // The mask reads the byte as unsigned, so 0xFF becomes 255 instead of -1.
            val ivLength = input.get().toInt() and 0xFF
            val ciphertextLength = input.int
            // The declared lengths must account for every remaining byte exactly. For example, a
            // 42-byte envelope leaves 28 bytes after the header, which must be 12 IV bytes plus a
            // 16-byte ciphertext.
            require(
                ivLength == IV_BYTES &&
                    ciphertextLength in TAG_BYTES..MAXIMUM_CIPHERTEXT_BYTES &&
                    input.remaining() == ivLength + ciphertextLength
            ) { "Invalid local at-rest envelope framing." }
            iv = ByteArray(ivLength)
            ciphertext = ByteArray(ciphertextLength)
            input.get(iv)
            input.get(ciphertext)
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            }
            val context = authenticatedContext(associatedData)
            try { cipher.updateAAD(context) } finally { context.fill(0) }
            // doFinal verifies the tag and throws AEADBadTagException on a wrong key, a changed
            // byte or different associated data.
            return cipher.doFinal(ciphertext)
        } catch (exception: LocalAtRestEnvelopeInvalidException) {
            throw exception
        } catch (exception: AEADBadTagException) {
            throw LocalAtRestEnvelopeInvalidException(exception)
        } catch (exception: IllegalArgumentException) {
            throw LocalAtRestEnvelopeInvalidException(exception)
        } finally {
            iv?.fill(0)
            ciphertext?.fill(0)
        }
    }

    private fun requireInputs(plaintextSize: Int, associatedData: ByteArray) {
        require(plaintextSize in 1..MAXIMUM_PLAINTEXT_BYTES) { "Invalid local at-rest plaintext size." }
        require(associatedData.size in 1..MAXIMUM_ASSOCIATED_DATA_BYTES) {
            "Invalid local at-rest associated data."
        }
    }

    /**
     * The domain prefix and the big-endian length prefix give each associated-data value exactly
     * one encoding. A byte moved between the prefix and the data therefore changes what is
     * authenticated.
     */
    private fun authenticatedContext(associatedData: ByteArray): ByteArray = ByteBuffer
        .allocate(AAD_DOMAIN.size + Int.SIZE_BYTES + associatedData.size)
        .put(AAD_DOMAIN)
        .putInt(associatedData.size)
        .put(associatedData)
        .array()

    internal companion object {
        const val MAXIMUM_PLAINTEXT_BYTES = 512 * 1024
        private const val MAXIMUM_ASSOCIATED_DATA_BYTES = 512
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128
        private const val TAG_BYTES = TAG_BITS / Byte.SIZE_BITS
        private const val FORMAT_VERSION: Byte = 1
        // This is 8 + 1 + 1 + 4 = 14 bytes, matching the magic, version, IV-length and
        // ciphertext-length fields.
        private const val HEADER_BYTES = Long.SIZE_BYTES + 1 + 1 + Int.SIZE_BYTES
        private const val MINIMUM_ENVELOPE_BYTES = HEADER_BYTES + IV_BYTES + TAG_BYTES
        // GCM output equals the plaintext length plus the tag, so 512 KiB + 16 bytes.
        private const val MAXIMUM_CIPHERTEXT_BYTES = MAXIMUM_PLAINTEXT_BYTES + TAG_BYTES
        const val MAXIMUM_ENVELOPE_BYTES = 524352
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private val MAGIC = "CJ1LAR01".toByteArray(Charsets.US_ASCII)
        private val AAD_DOMAIN =
            "Project-CJ1-Linkd-DMR-local-at-rest-v1\u0000".toByteArray(Charsets.US_ASCII)
    }
}
