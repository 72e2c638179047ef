/*
 * Keeps one ARC4 40-bit privacy profile under a fixed id. provisionAndClear wraps a 5-byte key
 * through the key store and upserts the profile, readSummary reports whether a usable profile is
 * stored, withMaterial unwraps the key into a write request for a single callback, and
 * deleteAfterConfirmedHardwareClear removes both the record and the key-store entry. All four
 * public methods run under one Mutex, so these steps never interleave. Arrays holding wrapped or
 * plain key bytes are zeroed in finally blocks once each step ends.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.InteropStatus
import com.selsatia.dmr.core.model.PrivacyAlgorithm
import com.selsatia.dmr.core.model.PrivacyProfile
import com.selsatia.dmr.core.security.PrivacyKeyBinding
import com.selsatia.dmr.core.security.PrivacyKeyStore
import com.selsatia.dmr.radio.api.PrivacyWriteRequest
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owner-test-only store for the bound CJ1 V012 spare ARC4 profile.
 *
 * Only the wrapped key is persisted. Plaintext key bytes exist inside the
 * write request handed to [withMaterial] for the duration of the callback.
 */
@Singleton
internal class OwnerTestCj1Arc4ProfileStore @Inject constructor(
    private val persistence: OwnerTestCj1Arc4ProfilePersistence,
    private val keyStore: PrivacyKeyStore,
) {
    /**
     * openMaterialLocked takes no lock itself and relies on withMaterial already holding this one.
     */
    private val mutex = Mutex()

    suspend fun readSummary(): OwnerTestCj1Arc4ProfileSummary = mutex.withLock {
        val profile = persistence.get()
        val blob = profile?.encryptedKeyBlob
        try {
            // A null profile, another algorithm, a null or out-of-range key id, or a null or empty
            // blob each yields false; for example, key id 300 is not provisioned.
            val provisioned = profile?.algorithm == PrivacyAlgorithm.ARC4_40 &&
                profile.keyId in 0..255 &&
                blob?.isNotEmpty() == true
            OwnerTestCj1Arc4ProfileSummary(
                provisioned = provisioned,
                keyId = profile?.keyId,
                rotationAt = profile?.rotationAt,
            )
        } finally {
            // Only the blob's emptiness was needed, so its bytes are wiped whether or not building
            // the summary throws.
            blob?.fill(0)
        }
    }

    suspend fun provisionAndClear(
        keyId: Int,
        key40: ByteArray,
        appVersion: String,
        now: Instant = Instant.now(),
    ): Unit = mutex.withLock {
        val previous = persistence.get()
        // The previous profile is kept only so the catch block can tell whether one existed.
        previous?.encryptedKeyBlob?.fill(0)
        var wrapped: ByteArray? = null
        try {
            // These checks sit inside the try, so a rejected call still zeroes the caller's key in
            // the finally block.
            require(keyId in 0..255) { "ARC4 Key ID must fit in one byte." }
            require(key40.size == 5) { "ARC4 key must be exactly 40 bits." }
            // The binding ties the wrapped key to this profile id and key id, and
            // openMaterialLocked rebuilds it from the stored key id.
            wrapped = keyStore.encryptBoundAndClear(
                profileId = PROFILE_ID,
                plaintext = key40,
                binding = PrivacyKeyBinding.cj1V012Arc4(PROFILE_ID, keyId),
            )
            persistence.upsert(
                PrivacyProfile(
                    id = PROFILE_ID,
                    name = PROFILE_NAME,
                    algorithm = PrivacyAlgorithm.ARC4_40,
                    keyId = keyId,
                    keySlot = null,
                    encryptedKeyBlob = wrapped,
                    interopStatus = InteropStatus.LAB_PARTIAL,
                    verifiedMotorolaModels = emptyList(),
                    verifiedModuleFirmware = "DMR003N.UV4P.V012",
                    verifiedAppVersion = appVersion,
                    verifiedAt = null,
                    rotationAt = now,
                ),
            )
        } catch (error: Throwable) {
            // With no earlier profile stored, a failed write must not leave
            // a key behind under the profile alias.
            if (previous == null && wrapped != null) {
                // A failed cleanup is attached to the original error as suppressed, so the first
                // failure still propagates.
                runCatching { keyStore.delete(PROFILE_ID) }.exceptionOrNull()
                    ?.let(error::addSuppressed)
            }
            throw error
        } finally {
            // The caller's array is wiped on success and on failure, so it cannot be reused after
            // the call.
            key40.fill(0)
            wrapped?.fill(0)
        }
    }

    /**
     * Keeps decrypted key material scoped to the protocol callback. The request
     * is closed when the callback ends, and holding the mutex keeps a
     * concurrent clear waiting until then.
     */
    suspend fun <T> withMaterial(block: suspend (PrivacyWriteRequest) -> T): T =
        mutex.withLock {
            val material = openMaterialLocked()
            try {
                // The block's result becomes withMaterial's result, and the request is closed even
                // if the block throws.
                block(material)
            } finally {
                material.close()
            }
        }

    private suspend fun openMaterialLocked(): PrivacyWriteRequest {
        // Every missing or wrong field raises IllegalArgumentException with its own code message,
        // including the require below.
        val profile = persistence.get()
            ?: throw IllegalArgumentException("CJ1_V012_ARC4_PROFILE_NOT_PROVISIONED")
        val keyId = profile.keyId
            ?: throw IllegalArgumentException("CJ1_V012_ARC4_KEY_ID_MISSING")
        require(profile.algorithm == PrivacyAlgorithm.ARC4_40) {
            "CJ1_V012_ARC4_PROFILE_ALGORITHM_INVALID"
        }
        val wrapped = profile.encryptedKeyBlob
            ?: throw IllegalArgumentException("CJ1_V012_ARC4_WRAPPED_KEY_MISSING")
        return try {
            keyStore.withBoundDecryptedKey(
                profileId = PROFILE_ID,
                encryptedBlob = wrapped,
                binding = PrivacyKeyBinding.cj1V012Arc4(PROFILE_ID, keyId),
            ) { key ->
                require(key.size == 5) { "CJ1_V012_ARC4_KEY_LENGTH_INVALID" }
                PrivacyWriteRequest(
                    algorithm = PrivacyAlgorithm.ARC4_40,
                    keyId = keyId,
                    keySlot = null,
                    keyBytes = key,
                )
            }
        } finally {
            // The wrapped blob is zeroed whether unwrapping succeeds or throws.
            wrapped.fill(0)
        }
    }

    suspend fun deleteAfterConfirmedHardwareClear(): Unit = mutex.withLock {
        // The record is removed first, so if the key-store delete throws, the profile row is
        // already gone.
        persistence.delete()
        keyStore.delete(PROFILE_ID)
    }

    companion object {
        /**
         * Serves both as the stored profile id and as the key-store alias.
         */
        const val PROFILE_ID = "owner-test-cj1-v012-arc4"
        private const val PROFILE_NAME = "Motorola ARC4 (bound spare)"
    }
}
