package com.selsatia.dmr.core.security

import java.util.Enumeration

/**
 * Wraps privacy key material under a per-profile hardware key. Every call zeroes the plaintext
 * (and binding) it was given; decrypted bytes live only for the duration of the block.
 */
interface PrivacyKeyStore {
    fun encryptAndClear(profileId: String, plaintext: ByteArray): ByteArray

    /** [binding] is authenticated with the key but not stored; decryption must supply the same bytes. */
    fun encryptBoundAndClear(profileId: String, plaintext: ByteArray, binding: ByteArray): ByteArray

    fun <T> withDecryptedKey(profileId: String, encryptedBlob: ByteArray, block: (ByteArray) -> T): T

    fun <T> withBoundDecryptedKey(
        profileId: String,
        encryptedBlob: ByteArray,
        binding: ByteArray,
        block: (ByteArray) -> T,
    ): T

    fun delete(profileId: String)

    fun deleteAll()
}

/** Privacy key aliases, those with the "linkd_dmr_privacy_" prefix. */
internal fun linkdPrivacyAliases(aliases: Enumeration<String>): List<String> =
    linkdAppKeyAliases(aliases).filter { it.startsWith("linkd_dmr_privacy_") }

/** A key made before device authentication was required must be replaced before use. */
internal fun requireCompatiblePrivacyKeySecurity(
    requireDeviceAuthentication: Boolean,
    userAuthenticationRequired: Boolean,
) {
    if (requireDeviceAuthentication && !userAuthenticationRequired) {
        throw PrivacyKeySecurityUpgradeRequiredException()
    }
}
