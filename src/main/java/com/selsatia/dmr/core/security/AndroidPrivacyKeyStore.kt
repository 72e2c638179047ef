/*
 * Wraps a per-profile privacy key under an AES-256-GCM key held in the Android keystore, and
 * unwraps it only for the length of a callback. Encryption goes through encryptInternal, which
 * creates the keystore key on first use and writes a self-describing blob. Decryption goes through
 * decryptInternal, which parses that blob and requires the key to exist already. The bound
 * variants feed a caller binding into GCM as associated data and stamp a different format version,
 * so bound and unbound blobs are rejected by each other's methods. Plaintext, binding and
 * decrypted key buffers are zeroed in finally blocks once used.
 */
package com.selsatia.dmr.core.security

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Regex

/**
 * When requireDeviceAuthentication is true, it affects both new keys, which are generated to need
 * user authentication, and existing keys, which are checked for that flag before use.
 */
class AndroidPrivacyKeyStore(private val requireDeviceAuthentication: Boolean = false) : PrivacyKeyStore {

    /**
     * AndroidKeyStore must be loaded, with a null parameter, before getKey or deleteEntry can be
     * called on it.
     */
    private val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    override fun encryptAndClear(profileId: String, plaintext: ByteArray): ByteArray {
        // Writes format version 1 with no associated data; encryptInternal zeroes the plaintext.
        return encryptInternal(profileId, plaintext, binding = null, formatVersion = LEGACY_FORMAT_VERSION)
    }

    override fun encryptBoundAndClear(
        profileId: String,
        plaintext: ByteArray,
        binding: ByteArray,
    ): ByteArray {
        try {
            // This check sits inside the try so that the plaintext is still zeroed when an empty
            // binding is rejected.
            require(binding.isNotEmpty()) { "Privacy key binding cannot be empty." }
            return encryptInternal(profileId, plaintext, binding, BOUND_FORMAT_VERSION)
        } finally {
            plaintext.fill(0)
            binding.fill(0)
        }
    }

    private fun encryptInternal(
        profileId: String,
        plaintext: ByteArray,
        binding: ByteArray?,
        formatVersion: Byte,
    ): ByteArray {
        // An empty plaintext is rejected before the try, so there is nothing to zero in that case.
        require(plaintext.isNotEmpty()) { "Privacy key cannot be empty." }
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                // The key requires randomized encryption, so no IV is supplied here; the cipher
                // generates one, which is read back after doFinal.
                init(Cipher.ENCRYPT_MODE, getOrCreateEncryptionKey(profileId))
                // Associated data must be given before doFinal; the same binding is needed later
                // to decrypt.
                binding?.let(::updateAAD)
            }
            // The output includes the appended 16-byte tag. For example, a 32-byte key with a
            // 12-byte IV gives 48 encrypted bytes and a blob of 2 + 12 + 48 = 62 bytes.
            val encrypted = cipher.doFinal(plaintext)
            val iv = cipher.iv
            // Layout: version byte, IV length byte, IV, ciphertext with GCM tag.
            return ByteBuffer.allocate(iv.size + encrypted.size + 2)
                .put(formatVersion)
                .put(iv.size.toByte())
                .put(iv)
                .put(encrypted)
                .array()
        } finally {
            plaintext.fill(0)
            binding?.fill(0)
        }
    }

    /**
     * The array passed to block is zeroed as soon as block returns or throws, so block must not
     * keep a reference to it.
     */
    override fun <T> withDecryptedKey(
        profileId: String,
        encryptedBlob: ByteArray,
        block: (ByteArray) -> T,
    ): T = decryptInternal(
        profileId = profileId,
        encryptedBlob = encryptedBlob,
        binding = null,
        expectedFormatVersion = LEGACY_FORMAT_VERSION,
        block = block,
    )

    override fun <T> withBoundDecryptedKey(
        profileId: String,
        encryptedBlob: ByteArray,
        binding: ByteArray,
        block: (ByteArray) -> T,
    ): T {
        try {
            require(binding.isNotEmpty()) { "Privacy key binding cannot be empty." }
            return decryptInternal(
                profileId = profileId,
                encryptedBlob = encryptedBlob,
                binding = binding,
                expectedFormatVersion = BOUND_FORMAT_VERSION,
                block = block,
            )
        } finally {
            binding.fill(0)
        }
    }

    private fun <T> decryptInternal(
        profileId: String,
        encryptedBlob: ByteArray,
        binding: ByteArray?,
        expectedFormatVersion: Byte,
        block: (ByteArray) -> T,
    ): T {
        val wrapped = ByteBuffer.wrap(encryptedBlob)
        require(wrapped.remaining() >= 3) { "Invalid encrypted privacy blob." }
        // Because the version is checked first, a bound blob given to withDecryptedKey, or an
        // unbound blob given to withBoundDecryptedKey, fails here.
        require(wrapped.get() == expectedFormatVersion) { "Unsupported privacy blob version." }
        // Masking with 0xFF reads the length byte as unsigned.
        val ivSize = wrapped.get().toInt() and 0xFF
        // Only IVs of 12 to 16 bytes are accepted, and at least one byte must follow the IV. For
        // example, an IV length of 12 passes only if the blob is longer than 14 bytes.
        require(ivSize in 12..16 && wrapped.remaining() > ivSize) { "Invalid encrypted privacy blob IV." }
        val iv = ByteArray(ivSize).also(wrapped::get)
        val encrypted = ByteArray(wrapped.remaining()).also(wrapped::get)
        // doFinal checks the GCM tag, so a wrong key, an altered blob or a different binding
        // throws here and block is never called.
        val privacyKey = try {
            Cipher.getInstance(TRANSFORMATION).apply {
                init(
                    Cipher.DECRYPT_MODE,
                    requireExistingDecryptionKey(profileId),
                    GCMParameterSpec(GCM_TAG_BITS, iv),
                )
                binding?.let(::updateAAD)
            }.doFinal(encrypted)
        } finally {
            iv.fill(0)
            encrypted.fill(0)
            binding?.fill(0)
        }
        try {
            // privacyKey is zeroed even when block throws.
            return block(privacyKey)
        } finally {
            privacyKey.fill(0)
        }
    }

    override fun delete(profileId: String) {
        // alias validates the profile id, so an invalid id throws rather than deleting anything.
        keyStore.deleteEntry(alias(profileId))
    }

    override fun deleteAll() {
        // Deletes each alias that linkdPrivacyAliases selects from the keystore's alias list.
        linkdPrivacyAliases(keyStore.aliases()).forEach(keyStore::deleteEntry)
    }

    private fun getOrCreateEncryptionKey(profileId: String): SecretKey {
        val alias = alias(profileId)
        val existing = keyStore.getKey(alias, null) as? SecretKey
        if (existing != null) {
            // Reads the existing key's KeyInfo, turning any failure to read it into
            // PrivacyKeySecurityUpgradeRequiredException. It then passes the required flag, true,
            // together with the key's actual flag to requireCompatiblePrivacyKeySecurity.
            if (requireDeviceAuthentication) {
                val userAuthenticationRequired = try {
                    val keyInfo = SecretKeyFactory.getInstance(existing.algorithm, ANDROID_KEYSTORE)
                        .getKeySpec(existing, KeyInfo::class.java) as? KeyInfo
                        ?: throw PrivacyKeySecurityUpgradeRequiredException()
                    keyInfo.isUserAuthenticationRequired
                } catch (exception: Exception) {
                    throw PrivacyKeySecurityUpgradeRequiredException(exception)
                }
                requireCompatiblePrivacyKeySecurity(true, userAuthenticationRequired)
            }
            return existing
        }
        // The key can be used only for AES/GCM with no padding, with a cipher-generated IV, which
        // matches TRANSFORMATION.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .apply {
                if (requireDeviceAuthentication) {
                    setUserAuthenticationRequired(true)
                    // From API 30, authentication may be by device credential or strong biometric
                    // and lasts 60 seconds. Older versions can set only the validity duration.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        setUserAuthenticationParameters(
                            AUTHENTICATION_VALIDITY_SECONDS,
                            KeyProperties.AUTH_DEVICE_CREDENTIAL or KeyProperties.AUTH_BIOMETRIC_STRONG,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        setUserAuthenticationValidityDurationSeconds(AUTHENTICATION_VALIDITY_SECONDS)
                    }
                }
            }
            .build()
        // generateKey stores the new key in the Android keystore under the alias, so later calls
        // find it through getKey.
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).run {
            init(spec)
            generateKey()
        }
    }

    private fun requireExistingDecryptionKey(profileId: String): SecretKey {
        val existing = keyStore.getKey(alias(profileId), null) as? SecretKey
            ?: throw PrivacyKeySecurityUpgradeRequiredException()
        if (requireDeviceAuthentication) {
            requireCompatiblePrivacyKeySecurity(true, existing.userAuthenticationRequired())
        }
        return existing
    }

    private fun alias(profileId: String): String {
        // The id must be 1 to 128 letters, digits, dots, underscores or hyphens. For example, "p1"
        // becomes "linkd_dmr_privacy_p1", which also carries the "linkd_dmr_" prefix used by
        // linkdAppKeyAliases.
        require(profileId.matches(Regex("[A-Za-z0-9._-]{1,128}"))) { "Invalid privacy profile identifier." }
        return "linkd_dmr_privacy_$profileId"
    }

    /**
     * Its own upgrade-required exception is rethrown as is, and any other failure is wrapped in
     * one.
     */
    private fun SecretKey.userAuthenticationRequired(): Boolean {
        val keyInfo = try {
            SecretKeyFactory.getInstance(algorithm, ANDROID_KEYSTORE)
                .getKeySpec(this, KeyInfo::class.java) as? KeyInfo
                ?: throw PrivacyKeySecurityUpgradeRequiredException()
        } catch (exception: PrivacyKeySecurityUpgradeRequiredException) {
            throw exception
        } catch (exception: Exception) {
            throw PrivacyKeySecurityUpgradeRequiredException(exception)
        }
        return keyInfo.isUserAuthenticationRequired
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * A 128-bit tag adds 16 bytes to every ciphertext.
         */
        private const val GCM_TAG_BITS = 128
        /**
         * The first blob byte is 1 for unbound blobs and 2 for bound ones.
         */
        private const val LEGACY_FORMAT_VERSION: Byte = 1
        private const val BOUND_FORMAT_VERSION: Byte = 2
        private const val AUTHENTICATION_VALIDITY_SECONDS = 60
    }
}
