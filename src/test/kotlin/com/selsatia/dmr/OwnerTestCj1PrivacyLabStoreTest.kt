/*
 * Checks that the key the owner-test lab store prepares for enabling privacy fits the CJ-1
 * module's ARC4 mode-4 payload. It uses an in-memory key store that keeps key bytes unencrypted,
 * so the test runs under Robolectric without the device keystore.
 */
package com.selsatia.dmr

import androidx.test.core.app.ApplicationProvider
import com.selsatia.dmr.core.security.PrivacyKeyStore
import com.selsatia.dmr.radio.cj1.Cj1V012Arc4Mode4Payload
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OwnerTestCj1PrivacyLabStoreTest {
    /** Keeps the key as given, in place of the device's keystore. */
    private val keyStore = object : PrivacyKeyStore {
        // Returns a copy as the stored blob and zeroes the caller's array, so the rule that the
        // caller's plaintext is cleared after handoff still holds.
        override fun encryptAndClear(profileId: String, plaintext: ByteArray) = plaintext.copyOf().also { plaintext.fill(0) }
        override fun encryptBoundAndClear(profileId: String, plaintext: ByteArray, binding: ByteArray) = error("unused")
        // Hands the block a copy of the stored blob, which here is the key itself, so the block
        // can clear its argument and the stored bytes stay intact.
        override fun <T> withDecryptedKey(profileId: String, encryptedBlob: ByteArray, block: (ByteArray) -> T) = block(encryptedBlob.copyOf())
        override fun <T> withBoundDecryptedKey(profileId: String, encryptedBlob: ByteArray, binding: ByteArray, block: (ByteArray) -> T): T = error("unused")
        override fun delete(profileId: String) = Unit
        override fun deleteAll() = Unit
    }

    @Test
    fun theLabKeyFitsTheModulesArc4Payload() {
        val store = OwnerTestCj1PrivacyLabStore(ApplicationProvider.getApplicationContext(), keyStore)
        // The request and the key bytes are each scoped by a use block. The payload is built
        // inside them with 0 as enable's first argument, so only its size is checked afterwards.
        val payload = store.prepareEnableMaterial().use { request -> request.useBytes { key -> Cj1V012Arc4Mode4Payload.enable(0, key) } }
        assertEquals(Cj1V012Arc4Mode4Payload.PAYLOAD_BYTES, payload.size)
    }
}
