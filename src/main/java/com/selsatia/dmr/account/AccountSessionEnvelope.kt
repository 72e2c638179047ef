/*
 * Turns sessions into encrypted bytes and back: seal encodes the session with AccountJsonCodec and
 * seals it under a fixed associated-data label, and open reverses both steps. Each method zeroes
 * the plaintext buffer in finally, even when the cipher or the decoder throws.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.security.LocalAtRestCipher

class AccountSessionEnvelope(
    private val cipher: LocalAtRestCipher,
) {
    fun seal(session: AccountSession): ByteArray {
        val plaintext = AccountJsonCodec.encodePersistedSession(session)
        return try {
            cipher.seal(plaintext, ASSOCIATED_DATA)
        } finally {
            plaintext.fill(0)
        }
    }

    fun open(envelope: ByteArray): AccountSession {
        val plaintext = cipher.open(envelope, ASSOCIATED_DATA)
        return try {
            AccountJsonCodec.decodePersistedSession(plaintext)
        } finally {
            plaintext.fill(0)
        }
    }

    fun deleteKey() {
        cipher.deleteKey()
    }

    private companion object {
        /**
         * The same label is passed to both seal and open, so the two calls must keep matching
         * values.
         */
        val ASSOCIATED_DATA = "LinkdDMR/account-session/v1".toByteArray(Charsets.US_ASCII)
    }
}
