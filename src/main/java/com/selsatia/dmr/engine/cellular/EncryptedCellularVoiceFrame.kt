/*
 * Holds one encrypted voice frame's metadata together with private copies of its call salt and
 * ciphertext-with-tag. While open it hands out fresh copies and builds authenticated data from
 * them; close zero-fills both copies. The factories check the array sizes and return failures in a
 * Result instead of throwing, and copyAndClear also wipes the caller's arrays. Every member that
 * touches the owned arrays is synchronized on the instance, so close cannot run in the middle of a
 * copy, a comparison or AAD construction.
 */
package com.selsatia.dmr.engine.cellular

import java.io.IOException
import java.security.MessageDigest

/** Owned transport-encrypted frame. The owned copies are zeroized on close. */
class EncryptedCellularVoiceFrame(
    val protocolVersion: Int,
    val keyId: String,
    val callId: String,
    val sourceRadioId: Int,
    val address: CellularVoiceAddress,
    val profile: NarrowbandOpusProfile,
    val sequence: Long,
    val timestampMs: Long,
    val expiresAtMs: Long,
    callSalt: ByteArray,
    ciphertextAndTag: ByteArray,
) : AutoCloseable {
    private var closed = false
    /**
     * Copying here means later changes to the caller's arrays do not reach this frame, and close
     * wipes buffers that only this object references.
     */
    private val immutableCallSalt = callSalt.copyOf()
    private val immutableCiphertextAndTag = ciphertextAndTag.copyOf()

    @get:Synchronized
    val encryptedByteCount: Int
        get() = immutableCiphertextAndTag.size.takeIf { !closed } ?: 0

    @Synchronized
    fun copyCallSalt(): ByteArray {
        check(!closed) { "CELLULAR_ENCRYPTED_FRAME_CLOSED" }
        return immutableCallSalt.copyOf()
    }

    @Synchronized
    fun copyCiphertextAndTag(): ByteArray {
        check(!closed) { "CELLULAR_ENCRYPTED_FRAME_CLOSED" }
        return immutableCiphertextAndTag.copyOf()
    }

    @Synchronized
    internal fun callSaltMatches(expected: ByteArray): Boolean {
        // A closed frame never matches, and MessageDigest.isEqual compares without stopping at the
        // first differing byte.
        return !closed && MessageDigest.isEqual(immutableCallSalt, expected)
    }

    @Synchronized
    @Throws(IOException::class)
    internal fun canonicalAad(): ByteArray {
        // The owned salt array itself is passed, not a copy, and the codec runs while this
        // instance's lock is held.
        return CellularVoiceFrameCanonicalCodec.aad(
            protocolVersion = protocolVersion,
            keyId = keyId,
            callId = callId,
            sourceRadioId = sourceRadioId,
            address = address,
            profile = profile,
            sequence = sequence,
            timestampMs = timestampMs,
            expiresAtMs = expiresAtMs,
            callSalt = immutableCallSalt,
        )
    }

    @Synchronized
    override fun close() {
        // Repeat calls return early, so an explicit close followed by a use block does no extra
        // work.
        if (closed) return
        immutableCallSalt.fill(0)
        immutableCiphertextAndTag.fill(0)
        closed = true
    }

    /**
     * This is true only after close, and only if every byte of both owned arrays reads zero.
     */
    @Synchronized
    internal fun ownedArraysAreZeroized(): Boolean = closed &&
        immutableCallSalt.all { it.toInt() == 0 } &&
        immutableCiphertextAndTag.all { it.toInt() == 0 }

    companion object {
        fun copyOf(
            protocolVersion: Int,
            keyId: String,
            callId: String,
            sourceRadioId: Int,
            address: CellularVoiceAddress,
            profile: NarrowbandOpusProfile,
            sequence: Long,
            timestampMs: Long,
            expiresAtMs: Long,
            callSalt: ByteArray,
            ciphertextAndTag: ByteArray,
        ): Result<EncryptedCellularVoiceFrame> = runCatching {
            // A failed require throws IllegalArgumentException with this code as its message, and
            // runCatching turns it into Result.failure.
            require(callSalt.size == 4) {
                "CELLULAR_CALL_SALT_SIZE_INVALID"
            }
            // The upper bound is excluded, so 17 and 1291 pass and 1292 fails.
            require(ciphertextAndTag.size in 17 until 1292) {
                "CELLULAR_ENCRYPTED_FRAME_SIZE_INVALID"
            }
            EncryptedCellularVoiceFrame(
                protocolVersion = protocolVersion,
                keyId = keyId,
                callId = callId,
                sourceRadioId = sourceRadioId,
                address = address,
                profile = profile,
                sequence = sequence,
                timestampMs = timestampMs,
                expiresAtMs = expiresAtMs,
                callSalt = callSalt,
                ciphertextAndTag = ciphertextAndTag,
            )
        }

        /** Copies both source arrays, then zeroizes them whether or not the copy succeeded. */
        fun copyAndClear(
            protocolVersion: Int,
            keyId: String,
            callId: String,
            sourceRadioId: Int,
            address: CellularVoiceAddress,
            profile: NarrowbandOpusProfile,
            sequence: Long,
            timestampMs: Long,
            expiresAtMs: Long,
            callSalt: ByteArray,
            ciphertextAndTag: ByteArray,
        ): Result<EncryptedCellularVoiceFrame> = try {
            copyOf(
                protocolVersion,
                keyId,
                callId,
                sourceRadioId,
                address,
                profile,
                sequence,
                timestampMs,
                expiresAtMs,
                callSalt,
                ciphertextAndTag,
            )
        } finally {
            // copyOf never throws, so these wipes run on both success and failure. A returned
            // frame is unaffected because it already holds its own copies.
            callSalt.fill(0)
            ciphertextAndTag.fill(0)
        }
    }
}
