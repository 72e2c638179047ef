/*
 * Turns admin intent journals into an encrypted byte envelope and back. seal encodes the list to
 * JSON with AccountJsonCodec and then encrypts it through LocalAtRestCipher. open decrypts first
 * and then decodes. Both directions pass the same ASSOCIATED_DATA constant to the cipher.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.security.LocalAtRestCipher
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

internal class AccountAdminIntentEnvelope(
    private val cipher: LocalAtRestCipher,
) {
    fun seal(journals: List<AccountAdminIntentJournal>): ByteArray {
        val json = AccountJsonCodec.encodeAdminIntentJournals(journals)
        return try {
            cipher.seal(json, ASSOCIATED_DATA)
        } finally {
            // Zeroes the plaintext JSON even when sealing throws, so the unencrypted bytes do not
            // stay in this array.
            json.fill(0)
        }
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Decoding runs only after cipher.open returns, and any cipher exception passes up unchanged
     * to the caller.
     */
    fun open(envelope: ByteArray): List<AccountAdminIntentJournal> {
        val json = cipher.open(envelope, ASSOCIATED_DATA)
        return try {
            AccountJsonCodec.decodeAdminIntentJournals(json)
        } finally {
            // Wipes the decrypted bytes whether decoding succeeds or throws.
            json.fill(0)
        }
    }

    private companion object {
        // Binds sealed envelopes to this payload type and format version.
        val ASSOCIATED_DATA = "LinkdDMR/account-admin-intent/v2".toByteArray(Charsets.US_ASCII)
    }
}
