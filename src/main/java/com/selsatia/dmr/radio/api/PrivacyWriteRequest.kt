/*
 * Carries a privacy algorithm, an optional key id and slot, and a private copy of key bytes that
 * callers reach only through useBytes until close wipes it.
 */
package com.selsatia.dmr.radio.api

import com.selsatia.dmr.core.model.PrivacyAlgorithm

class PrivacyWriteRequest(
    val algorithm: PrivacyAlgorithm,
    val keyId: Int?,
    val keySlot: Int?,
    keyBytes: ByteArray,
) : AutoCloseable {
    private var closed = false
    /**
     * Copied so that wiping on close leaves the caller's array untouched, and later changes to
     * that array do not reach this one.
     */
    private val material: ByteArray = keyBytes.copyOf()

    /** Provides short-lived access to private key material; callers must not retain it. */
    fun <T> useBytes(block: (ByteArray) -> T): T {
        check(!closed) { "Privacy material is already cleared." }
        return block(material)
    }

    override fun close() {
        // Zeroes the bytes before marking closed, and a second call just zeroes them again.
        material.fill(0)
        closed = true
    }

    override fun toString(): String = "PrivacyWriteRequest([REDACTED])"
}
