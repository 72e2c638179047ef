/*
 * Decodes a big-endian binary frame into cellular media records: call contexts, peers, key
 * envelopes and voice packets with their Opus profiles. One WireReader wraps one byte array, and
 * every read method advances the same buffer position. Callers must therefore invoke reads in the
 * frame's field order and end with finish to reject leftover bytes. Temporary copies used for
 * numbers and strings are zeroed after decoding. Composite readers also zero any byte arrays they
 * have already produced when a later field fails, then rethrow the error.
 */
package com.selsatia.dmr.engine.cellular

import java.lang.Math.toIntExact
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/**
 * The size limit is checked once, at construction, so an oversized frame is rejected before any
 * field is read.
 */
internal class WireReader(bytes: ByteArray, maximum: Int) {
    private val input = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)

    init {
        require(bytes.size <= maximum) { "CELLULAR_MEDIA_FRAME_TOO_LARGE" }
    }

    /**
     * Consumes exactly value.size bytes and throws unless they match; the copy is zeroed whether
     * or not they match.
     */
    fun expect(value: ByteArray) {
        val decoded = take(value.size)
        try {
            require(decoded.contentEquals(value)) { "CELLULAR_MEDIA_DOMAIN_INVALID" }
        } finally {
            decoded.fill(0)
        }
    }

    fun u8(): Int = numeric(1) { it[0].toInt() and 0xff }

    /**
     * Only 0 and 1 are accepted; a byte of 2 throws with the value in the message.
     */
    fun bool(): Boolean = when (val value = u8()) {
        0 -> false
        1 -> true
        else -> error("CELLULAR_MEDIA_BOOLEAN_INVALID:$value")
    }

    fun u16(): Int = numeric(2) {
        ByteBuffer.wrap(it).order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xffff
    }

    fun u32(): Long = numeric(4) {
        ByteBuffer.wrap(it).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xffff_ffffL
    }

    /**
     * A value with the top bit set reads as a negative signed long and is rejected, so u64 never
     * exceeds Long.MAX_VALUE.
     */
    fun u64(): Long = numeric(8) {
        ByteBuffer.wrap(it).order(ByteOrder.BIG_ENDIAN).long.also { value ->
            require(value >= 0) { "CELLULAR_MEDIA_INTEGER_INVALID" }
        }
    }

    /**
     * A one-byte length prefix limits the encoded string to 255 bytes. Re-encoding and comparing
     * with the input rejects malformed UTF-8, which String would otherwise replace silently. The
     * decoded value must also pass validIdentifier with the given bounds.
     */
    fun text(minimum: Int, maximum: Int): String {
        val utf8 = take(u8())
        try {
            val value = String(utf8, Charsets.UTF_8)
            val canonical = value.toByteArray(Charsets.UTF_8)
            try {
                require(validIdentifier(value, minimum, maximum) &&
                    canonical.contentEquals(utf8)) { "CELLULAR_MEDIA_TEXT_INVALID" }
            } finally {
                canonical.fill(0)
            }
            return value
        } finally {
            utf8.fill(0)
        }
    }

    /**
     * Uses the same length prefix and round-trip check as text, but validates with
     * validBase64UrlToken instead.
     */
    fun base64UrlToken(minimum: Int, maximum: Int): String {
        val utf8 = take(u8())
        try {
            val value = String(utf8, Charsets.UTF_8)
            val canonical = value.toByteArray(Charsets.UTF_8)
            try {
                require(validBase64UrlToken(value, minimum, maximum) &&
                    canonical.contentEquals(utf8)) { "CELLULAR_MEDIA_BASE64URL_TOKEN_INVALID" }
            } finally {
                canonical.fill(0)
            }
            return value
        } finally {
            utf8.fill(0)
        }
    }

    fun bytes8(minimum: Int, maximum: Int): ByteArray = ownedBytes(u8(), minimum, maximum)

    fun bytes16(minimum: Int, maximum: Int): ByteArray = ownedBytes(u16(), minimum, maximum)

    /**
     * Arguments are evaluated in order, which fixes the wire order of the fields. Address tag 1
     * yields Group and tag 2 yields Private; any other tag throws. toIntExact throws for a u32
     * above Int.MAX_VALUE, so 0x80000000 fails.
     */
    fun context(): CellularMediaCallContextV1 = CellularMediaCallContextV1(
        text(8, 128),
        text(16, 128),
        text(16, 128),
        text(16, 128),
        u64(),
        toIntExact(u32()),
        u64(),
        when (u8()) {
            1 -> CellularMediaAddressV1.Group(toIntExact(u32()))
            2 -> CellularMediaAddressV1.Private(toIntExact(u32()))
            else -> error("CELLULAR_MEDIA_CALL_TYPE_INVALID")
        },
    ).also { validateContext(it) }

    /**
     * Each key array is captured as it is read, so a failure in a later field, such as text(64,
     * 64), wipes the keys already decoded.
     */
    fun peer(): CellularMediaPeerV1 {
        var staticPublicKey: ByteArray? = null
        var ephemeralTransportKey: ByteArray? = null
        try {
            return CellularMediaPeerV1(
                text(16, 128),
                toIntExact(u32()),
                u64(),
                u64(),
                bytes16(32, 512).also { staticPublicKey = it },
                text(64, 64),
                bytes16(32, 512).also { ephemeralTransportKey = it },
            )
        } catch (error: Throwable) {
            // Wipe key material already read when decoding fails.
            staticPublicKey?.fill(0)
            ephemeralTransportKey?.fill(0)
            throw error
        }
    }

    fun keyEnvelope(): CellularMediaKeyEnvelopeV1 {
        var transportPublicKey: ByteArray? = null
        var transportSignature: ByteArray? = null
        var payload: ByteArray? = null
        var authenticationTag: ByteArray? = null
        var envelopeSignature: ByteArray? = null
        var signature: ByteArray? = null
        try {
            return CellularMediaKeyEnvelopeV1(
                context(),
                text(16, 128),
                text(16, 128),
                bytes16(32, 512).also { transportPublicKey = it },
                text(64, 64),
                text(16, 128),
                toIntExact(u32()),
                u64(),
                text(16, 128),
                toIntExact(u32()),
                u64(),
                bytes16(32, 512).also { transportSignature = it },
                bytes8(12, 12).also { payload = it },
                bytes16(16, 128).also { authenticationTag = it },
                bytes8(16, 16).also { envelopeSignature = it },
                bytes16(8, 72).also { signature = it },
            )
        } catch (error: Throwable) {
            // listOfNotNull skips fields that were never reached, so only arrays assigned before
            // the failure are zeroed.
            listOfNotNull(
                transportPublicKey,
                transportSignature,
                payload,
                authenticationTag,
                envelopeSignature,
                signature,
            ).forEach { it.fill(0) }
            throw error
        }
    }

    fun voice(): CellularMediaVoiceV1 {
        var payload: ByteArray? = null
        var nonce: ByteArray? = null
        var tag: ByteArray? = null
        try {
            return CellularMediaVoiceV1(
                context(),
                u64(),
                u64(),
                u64(),
                u8(),
                text(16, 128),
                profile(),
                bytes8(4, 4).also { payload = it },
                bytes16(1, 8_192).also { nonce = it },
                bytes8(16, 16).also { tag = it },
            )
        } catch (error: Throwable) {
            payload?.fill(0)
            nonce?.fill(0)
            tag?.fill(0)
            throw error
        }
    }

    fun profile(): NarrowbandOpusProfile = NarrowbandOpusProfile(
        toIntExact(u32()),
        u8(),
        u16(),
        toIntExact(u32()),
        u16(),
        bool(),
        bool(),
    ).also { require(it.isValid) { "CELLULAR_MEDIA_OPUS_PROFILE_INVALID" } }

    fun finish() {
        require(!input.hasRemaining()) { "CELLULAR_MEDIA_FRAME_TRAILING_BYTES" }
    }

    private fun take(length: Int): ByteArray {
        // This also rejects negative lengths. With 10 bytes remaining, a request for 12 throws
        // before the position moves.
        require(length >= 0 && length <= input.remaining()) { "CELLULAR_MEDIA_FRAME_TRUNCATED" }
        return ByteArray(length).also(input::get)
    }

    /**
     * The caller owns the returned array. If its size falls outside the bounds, the array is
     * zeroed before the error propagates; its bytes have already been consumed from the input.
     */
    private fun ownedBytes(length: Int, minimum: Int, maximum: Int): ByteArray {
        val value = take(length)
        try {
            require(value.size in minimum..maximum) { "CELLULAR_MEDIA_BYTES_INVALID" }
            return value
        } catch (error: Throwable) {
            value.fill(0)
            throw error
        }
    }

    /**
     * Zeroing in finally wipes the raw bytes even when decode throws, as u64 does for negative
     * values.
     */
    private fun <T> numeric(length: Int, decode: (ByteArray) -> T): T {
        val value = take(length)
        return try {
            decode(value)
        } finally {
            value.fill(0)
        }
    }
}
