/*
 * Keeps a durable enable or disable intent for a radio privacy key, plus that key encrypted
 * through PrivacyKeyStore, in private SharedPreferences. Callers record a pending state before a
 * hardware write and confirm or clear it after success. After a restart,
 * openPersistedRestoreInstruction turns the stored state into an Enable with the freshly decrypted
 * key, or a Disable. A generated key blob is reused by later enables while it stays stored. Every
 * public method is synchronized on the instance, so reads and writes of the two preference keys
 * cannot interleave.
 */
package com.selsatia.dmr

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.selsatia.dmr.core.model.PrivacyAlgorithm
import com.selsatia.dmr.core.security.PrivacyKeyStore
import com.selsatia.dmr.radio.api.PrivacyWriteRequest
import com.selsatia.dmr.radio.cj1.Cj1OwnerTestPrivacyRestoreInstruction
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class OwnerTestCj1PrivacyLabStore @Inject constructor(
    @ApplicationContext context: Context,
    private val keyStore: PrivacyKeyStore
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun prepareEnableMaterial(): PrivacyWriteRequest {
        // Reuses any stored blob, or generates and saves one, before recording ENABLE_PENDING, so
        // a failed state write leaves a saved blob that the next call reuses.
        val existing = loadEncryptedBlob()
        val material = openMaterial(existing ?: createEncryptedBlob())
        return try {
            writeState(DurableState.ENABLE_PENDING)
            material
        } catch (error: Throwable) {
            material.close()
            throw error
        }
    }

    @Synchronized
    fun prepareDisable() {
        // Any stored state, including ENABLE_PENDING, allows a disable; with none this throws
        // IllegalStateException.
        check(currentState() != null) { "CJ1_PRIVACY_DISABLE_WITHOUT_DURABLE_STATE" }
        writeState(DurableState.DISABLE_PENDING)
    }

    @Synchronized
    internal fun openPersistedRestoreInstruction(): Cj1OwnerTestPrivacyRestoreInstruction? = when (currentState()) {
        null -> null
        // A pending enable restores exactly like a confirmed one; a missing or undecodable blob
        // throws IllegalArgumentException.
        DurableState.ENABLE_PENDING,
        DurableState.ENABLED -> Cj1OwnerTestPrivacyRestoreInstruction.Enable(
            requireNotNull(loadEncryptedBlob()?.let(::openMaterial)) {
                "CJ1_PRIVACY_ENABLED_MATERIAL_MISSING"
            }
        )
        DurableState.DISABLE_PENDING -> Cj1OwnerTestPrivacyRestoreInstruction.Disable
    }

    @Synchronized
    fun markEnabledAfterSuccessfulHardwareWrite() {
        // Accepting ENABLED as well makes a repeated confirmation harmless.
        check(currentState() == DurableState.ENABLE_PENDING || currentState() == DurableState.ENABLED) {
            "CJ1_PRIVACY_ENABLE_DURABLE_STATE_LOST"
        }
        writeState(DurableState.ENABLED)
    }

    @Synchronized
    fun clearAfterSuccessfulHardwareDisable() {
        // Removes both the state and the stored blob, then the keystore entry; if the commit
        // fails, the keystore entry is kept.
        clearDurableState(deleteKey = true)
    }

    @Synchronized
    fun reconcileAfterSuccessfulRestore(
        privacyAlgorithm: PrivacyAlgorithm?,
        lastPrivacyWriteSucceeded: Boolean?
    ) {
        // A false or null write result leaves the stored state untouched.
        if (lastPrivacyWriteSucceeded != true) return
        when (currentState()) {
            null,
            DurableState.ENABLED -> Unit
            DurableState.ENABLE_PENDING -> {
                // Any other algorithm reported by the radio keeps the enable pending.
                if (privacyAlgorithm == PrivacyAlgorithm.ARC4_40) {
                    writeState(DurableState.ENABLED)
                }
            }
            DurableState.DISABLE_PENDING -> {
                // The pending disable ends only when the radio reports no algorithm at all.
                if (privacyAlgorithm == null) {
                    clearDurableState(deleteKey = true)
                }
            }
        }
    }

    @Synchronized
    fun hasDurableIntent(): Boolean = currentState() != null

    @Synchronized
    fun isEnableRequested(): Boolean = when (currentState()) {
        DurableState.ENABLE_PENDING,
        DurableState.ENABLED -> true
        DurableState.DISABLE_PENDING,
        null -> false
    }

    @Synchronized
    fun isDisablePending(): Boolean = currentState() == DurableState.DISABLE_PENDING

    @Synchronized
    fun clearForLocalDataDeletion() {
        // Clears the preferences only; unlike clearAfterSuccessfulHardwareDisable, the keystore
        // entry is not deleted.
        check(preferences.edit().clear().commit()) { "CJ1_PRIVACY_LOCAL_DATA_CLEAR_FAILED" }
    }

    @Synchronized
    fun verifyClearedForLocalDataDeletion() {
        check(preferences.all.isEmpty()) { "CJ1_PRIVACY_LOCAL_DATA_RETAINED" }
    }

    // The encrypted blob is wiped once the key has been opened.
    private fun openMaterial(encrypted: ByteArray): PrivacyWriteRequest = try {
        keyStore.withDecryptedKey(PROFILE_ID, encrypted) { key ->
            require(key.size == MODULE_KEY_BYTES) {
                "The CJ-1 privacy-lab key has an invalid length."
            }
            PrivacyWriteRequest(
                PrivacyAlgorithm.ARC4_40,
                null,
                null,
                key
            )
        }
    } finally {
        encrypted.fill(0)
    }

    /**
     * A missing value, text that is not Base64, or an empty decode all return null, which
     * prepareEnableMaterial treats as no key.
     */
    private fun loadEncryptedBlob(): ByteArray? =
        preferences.getString(ENCRYPTED_BLOB, null)
            ?.let { encoded -> runCatching { Base64.decode(encoded, Base64.NO_WRAP) }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }

    /**
     * The blob is committed before it is returned, so the key it opens can be recovered later by
     * openPersistedRestoreInstruction.
     */
    private fun createEncryptedBlob(): ByteArray {
        val key = ByteArray(MODULE_KEY_BYTES)
        SecureRandom().nextBytes(key)
        val encrypted = keyStore.encryptAndClear(PROFILE_ID, key)
        return try {
            val encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP)
            check(preferences.edit().putString(ENCRYPTED_BLOB, encoded).commit()) {
                "The encrypted CJ-1 privacy-lab key could not be saved."
            }
            encrypted
        } catch (error: Throwable) {
            // A failed save wipes the encrypted bytes before rethrowing.
            encrypted.fill(0)
            throw error
        }
    }

    private fun currentState(): DurableState? {
        val encoded = preferences.getString(DURABLE_STATE, null) ?: return null
        // A stored "ENABLED" maps to ENABLED; any other text, such as "enabled", throws with
        // CJ1_PRIVACY_DURABLE_STATE_INVALID instead of being read as no state.
        return checkNotNull(runCatching { DurableState.valueOf(encoded) }.getOrElse {
            error("CJ1_PRIVACY_DURABLE_STATE_INVALID")
        })
    }

    private fun writeState(state: DurableState) {
        // commit writes synchronously and returns false on failure, which becomes an
        // IllegalStateException here.
        check(preferences.edit().putString(DURABLE_STATE, state.name).commit()) {
            "The CJ-1 privacy-lab state could not be saved."
        }
    }

    private fun clearDurableState(deleteKey: Boolean) {
        check(preferences.edit().clear().commit()) {
            "The CJ-1 privacy-lab state could not be cleared."
        }
        if (deleteKey) {
            keyStore.delete(PROFILE_ID)
        }
    }

    private enum class DurableState { ENABLE_PENDING, ENABLED, DISABLE_PENDING }

    companion object {
        private const val PREFERENCES_NAME = "linkd-owner-test-cj1-privacy-lab"
        private const val DURABLE_STATE = "durable_state"
        private const val ENCRYPTED_BLOB = "encrypted_candidate_blob"
        private const val PROFILE_ID = "owner-test-cj1-privacy-lab"
        /**
         * Every decryption checks the key against this length.
         */
        private const val MODULE_KEY_BYTES = 5
    }
}
