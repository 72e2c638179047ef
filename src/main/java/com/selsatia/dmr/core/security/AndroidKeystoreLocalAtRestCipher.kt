/*
 * Implements LocalAtRestCipher over a single AES key held in the Android Keystore under a
 * validated alias. Sealing creates the key on first use, while opening demands that it already
 * exist. Both directions hand the key to AesGcmLocalAtRestEnvelope, which does the actual
 * encryption and framing.
 */
package com.selsatia.dmr.core.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** Creates/uses one device-local, non-exportable AES-GCM key in the platform Keystore. */
class AndroidKeystoreLocalAtRestCipher internal constructor(
    private val alias: String = DEFAULT_ALIAS,
) : LocalAtRestCipher {
    /**
     * The Keystore is loaded once at construction and shared by every call on this instance.
     */
    private val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    init { require(KEY_ALIAS.matches(alias)) { "Invalid local at-rest key alias." } }

    override fun seal(plaintext: ByteArray, associatedData: ByteArray): ByteArray =
        AesGcmLocalAtRestEnvelope(getOrCreateKey()).seal(plaintext, associatedData)

    /**
     * Opening never generates a key, so opening before any seal throws
     * LocalAtRestKeyUnavailableException.
     */
    override fun open(envelope: ByteArray, associatedData: ByteArray): ByteArray =
        AesGcmLocalAtRestEnvelope(requireExistingKey()).open(envelope, associatedData)

    /** Deletes only this cipher's Keystore key. */
    override fun deleteKey() { keyStore.deleteEntry(alias) }

    private fun requireExistingKey(): SecretKey =
        keyStore.getKey(alias, null) as? SecretKey ?: throw LocalAtRestKeyUnavailableException()

    /**
     * If the alias holds an entry that is not a secret key, this throws rather than overwriting
     * that entry.
     */
    private fun getOrCreateKey(): SecretKey {
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        require(!keyStore.containsAlias(alias)) { "LOCAL_AT_REST_KEY_ENTRY_INVALID" }
        // The key parameters require randomized encryption, which fits the envelope letting the
        // provider choose each IV.
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply {
                init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(KEY_BITS)
                        .setRandomizedEncryptionRequired(true)
                        .build(),
                )
            }
            .generateKey()
    }

    companion object {
        const val DEFAULT_ALIAS = "linkd_dmr_local_at_rest_v1"
        private const val KEY_BITS = 256
        private val KEY_ALIAS = Regex("[A-Za-z0-9._-]{1,128}")
    }
}
