package com.selsatia.dmr.core.security

/**
 * Seals and opens byte envelopes that are tied to associated data, and can delete the underlying
 * key.
 */
interface LocalAtRestCipher {
    fun seal(
        plaintext: ByteArray,
        associatedData: ByteArray,
    ): ByteArray

    fun open(
        envelope: ByteArray,
        associatedData: ByteArray,
    ): ByteArray

    fun deleteKey()
}
