/*
 * Serializes cellular media call records into one bounded, big-endian binary frame, checking each
 * field before it is written. Every writer ends in append or appendByte, which enforce the fixed
 * capacity and reject use after closing. The composite writers (context, peer, keyEnvelope, voice,
 * profile) emit fields in a fixed order that any parser must mirror. finish copies out the bytes
 * written so far and then closes the writer, which zeroes the buffer. After that, any further
 * write or finish call throws.
 */
package com.selsatia.dmr.engine.cellular

import java.security.MessageDigest

/**
 * The whole frame buffer of maximum bytes is allocated up front and never grows, so maximum is a
 * hard limit on frame size.
 */
internal class WireWriter(private val maximum: Int) : AutoCloseable {
    private val output = ByteArray(maximum)
    private var size = 0
    private var closed = false

    fun raw(value: ByteArray) = append(value)

    fun u8(value: Int) {
        require(value in 0..0xff) { "CELLULAR_MEDIA_INTEGER_INVALID" }
        appendByte(value)
    }

    fun bool(value: Boolean) = u8(if (value) 1 else 0)

    fun u16(value: Int) {
        require(value in 0..0xffff) { "CELLULAR_MEDIA_INTEGER_INVALID" }
        // Shifting right by 8 gives the high byte first, and appendByte keeps only the low 8 bits
        // through toByte, so 0x1234 is written as 0x12 then 0x34.
        appendByte(value ushr 8)
        appendByte(value)
    }

    fun u32(value: Long) {
        require(value in 0L..0xffff_ffffL) { "CELLULAR_MEDIA_INTEGER_INVALID" }
        // Writes the four bytes most significant first, so 0x01020304 becomes 01 02 03 04.
        for (shift in 24 downTo 0 step 8) appendByte(((value ushr shift) and 0xff).toInt())
    }

    /**
     * A negative Int stays negative when widened to Long, so it fails the range check instead of
     * wrapping to a large unsigned value.
     */
    fun u32(value: Int) = u32(value.toLong())

    fun u64(value: Long) {
        // Negative values are rejected, so only 0..Long.MAX_VALUE can be written, and the first
        // byte written never has its top bit set.
        require(value >= 0L) { "CELLULAR_MEDIA_INTEGER_INVALID" }
        for (shift in 56 downTo 0 step 8) appendByte(((value ushr shift) and 0xff).toInt())
    }

    fun text(value: String, minimum: Int, maximum: Int) {
        require(validIdentifier(value, minimum, maximum)) { "CELLULAR_MEDIA_TEXT_INVALID" }
        val bytes = value.toByteArray(Charsets.UTF_8)
        try {
            // The 255 cap is checked on the UTF-8 byte count, not the character count, because
            // multibyte characters can push an otherwise valid string past the one-byte length
            // prefix.
            require(bytes.size <= UByte.MAX_VALUE.toInt()) { "CELLULAR_MEDIA_TEXT_INVALID" }
            u8(bytes.size)
            append(bytes)
        } finally {
            // Wipe the temporary encoding once it has been copied into the frame.
            bytes.fill(0)
        }
    }

    fun base64UrlToken(value: String, minimum: Int, maximum: Int) {
        require(validBase64UrlToken(value, minimum, maximum)) {
            "CELLULAR_MEDIA_BASE64URL_TOKEN_INVALID"
        }
        val bytes = value.toByteArray(Charsets.UTF_8)
        try {
            require(bytes.size <= UByte.MAX_VALUE.toInt()) {
                "CELLULAR_MEDIA_BASE64URL_TOKEN_INVALID"
            }
            u8(bytes.size)
            append(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    fun bytes8(value: ByteArray, minimum: Int, maximum: Int) {
        // The effective upper bound is the smaller of maximum and 255, because the length goes
        // into a single byte. For example, maximum 512 still allows at most 255 bytes.
        require(value.size in minimum..minOf(maximum, UByte.MAX_VALUE.toInt())) {
            "CELLULAR_MEDIA_BYTES_INVALID"
        }
        u8(value.size)
        append(value)
    }

    fun bytes16(value: ByteArray, minimum: Int, maximum: Int) {
        // Same pattern with a two-byte length prefix, so the upper bound is capped at 65535.
        require(value.size in minimum..minOf(maximum, UShort.MAX_VALUE.toInt())) {
            "CELLULAR_MEDIA_BYTES_INVALID"
        }
        u16(value.size)
        append(value)
    }

    fun context(value: CellularMediaCallContextV1) {
        validateContext(value)
        text(value.networkId, 8, 128)
        text(value.sourceSessionId, 16, 128)
        text(value.callId, 16, 128)
        text(value.floorLeaseId, 16, 128)
        u64(value.floorTerm)
        u32(value.sourceRadioId)
        u64(value.routeEpoch)
        // The address is written as a tag byte, 1 for group or 2 for private, followed by the
        // 32-bit id.
        when (val address = value.address) {
            is CellularMediaAddressV1.Group -> {
                u8(1)
                u32(address.talkgroupId)
            }
            is CellularMediaAddressV1.Private -> {
                u8(2)
                u32(address.radioId)
            }
        }
    }

    fun peer(value: CellularMediaPeerV1) {
        // The fingerprint must be 64 lowercase hex characters and must equal the SHA-256 of the
        // SPKI DER, recomputed here. The whole peer is checked before its first byte is written.
        require(
            validIdentifier(value.sessionId, 16, 128) &&
                validRadioId(value.radioId) &&
                value.routeEpoch > 0L &&
                value.connectionExpiresAtMs >= 0L &&
                value.deviceIdentitySpkiDer.size in 32..512 &&
                Regex("[a-f0-9]{64}").matches(value.deviceIdentityFingerprintSha256) &&
                value.deviceIdentityFingerprintSha256 ==
                    MessageDigest.getInstance("SHA-256")
                        .digest(value.deviceIdentitySpkiDer)
                        .hex() &&
                value.e2eAgreementSpkiDer.size in 32..512,
        ) { "CELLULAR_MEDIA_PEER_INVALID" }
        text(value.sessionId, 16, 128)
        u32(value.radioId)
        u64(value.routeEpoch)
        u64(value.connectionExpiresAtMs)
        bytes16(value.deviceIdentitySpkiDer, 32, 512)
        text(value.deviceIdentityFingerprintSha256, 64, 64)
        bytes16(value.e2eAgreementSpkiDer, 32, 512)
    }

    fun keyEnvelope(
        value: CellularMediaKeyEnvelopeV1,
        includeSignature: Boolean,
    ) {
        // The context is written before the sender checks run. If a later require fails, the
        // context bytes already written stay in the buffer.
        context(value.context)
        require(
            validIdentifier(value.senderAuthenticationContextId, 16, 128) &&
                validIdentifier(value.senderCertificateId, 16, 128) &&
                value.senderDeviceIdentitySpkiDer.size in 32..512 &&
                Regex("[a-f0-9]{64}").matches(value.senderDeviceIdentityFingerprintSha256) &&
                value.senderDeviceIdentityFingerprintSha256 ==
                    MessageDigest.getInstance("SHA-256")
                        .digest(value.senderDeviceIdentitySpkiDer)
                        .hex(),
        ) { "CELLULAR_MEDIA_SENDER_IDENTITY_INVALID" }
        text(value.senderAuthenticationContextId, 16, 128)
        text(value.senderCertificateId, 16, 128)
        bytes16(value.senderDeviceIdentitySpkiDer, 32, 512)
        text(value.senderDeviceIdentityFingerprintSha256, 64, 64)
        text(value.recipientSessionId, 16, 128)
        require(
            validRadioId(value.recipientRadioId) &&
                value.recipientRouteEpoch > 0L &&
                value.keyEpoch > 0 &&
                value.expiresAtMs >= 0L,
        ) { "CELLULAR_MEDIA_KEY_ENVELOPE_INVALID" }
        u32(value.recipientRadioId)
        u64(value.recipientRouteEpoch)
        text(value.keyId, 16, 128)
        u32(value.keyEpoch)
        u64(value.expiresAtMs)
        bytes16(value.senderEphemeralSpkiDer, 32, 512)
        bytes8(value.wrapNonce, 12, 12)
        bytes16(value.wrappedCallKey, 16, 128)
        bytes8(value.authenticationTag, 16, 16)
        // When includeSignature is false, the signature field is left out entirely, with no length
        // prefix.
        if (includeSignature) bytes16(value.contextSignatureDer, 8, 72)
    }

    fun voice(value: CellularMediaVoiceV1) {
        context(value.context)
        // expiresAtMs must be strictly later than timestampMs, and hopLimit must be 1..16. The
        // payload must fit the profile's maximumEncodedFrameBytes. bytes16 below additionally
        // rejects an empty payload or one over 8192 bytes.
        require(value.sequence >= 0L && value.timestampMs >= 0L && value.expiresAtMs > value.timestampMs && value.hopLimit in 1..0x10 &&
            value.profile.isValid &&
            value.encryptedPayload.size <= value.profile.maximumEncodedFrameBytes &&
            value.callSalt.size == 4 &&
            value.authenticationTag.size == 16) { "CELLULAR_MEDIA_VOICE_INVALID" }
        u64(value.sequence)
        u64(value.timestampMs)
        u64(value.expiresAtMs)
        u8(value.hopLimit)
        text(value.keyId, 16, 128)
        profile(value.profile)
        bytes8(value.callSalt, 4, 4)
        bytes16(value.encryptedPayload, 1, 8192)
        bytes8(value.authenticationTag, 16, 16)
    }

    fun profile(value: NarrowbandOpusProfile) {
        require(value.isValid) { "CELLULAR_MEDIA_OPUS_PROFILE_INVALID" }
        // Profile fields are written in this fixed order, with the two flags as single 0 or 1
        // bytes.
        u32(value.sampleRateHz)
        u8(value.channelCount)
        u16(value.frameDurationMs)
        u32(value.targetBitrateBitsPerSecond)
        u16(value.maximumEncodedFrameBytes)
        bool(value.inBandForwardErrorCorrection)
        bool(value.discontinuousTransmission)
    }

    fun finish(): ByteArray {
        check(!closed) { "CELLULAR_MEDIA_WRITER_CLOSED" }
        // The copy is taken before close zeroes the buffer, so the returned array keeps the frame
        // bytes.
        val copy = output.copyOf(size)
        close()
        return copy
    }

    private fun append(value: ByteArray) {
        check(!closed) { "CELLULAR_MEDIA_WRITER_CLOSED" }
        // Comparing size with maximum minus the length avoids overflow in size plus length. With
        // maximum 10, size 8 and 3 bytes to add, 8 <= 7 fails and nothing is copied.
        require(size <= maximum - value.size) { "CELLULAR_MEDIA_FRAME_TOO_LARGE" }
        value.copyInto(output, destinationOffset = size)
        size += value.size
    }

    private fun appendByte(value: Int) {
        check(!closed) { "CELLULAR_MEDIA_WRITER_CLOSED" }
        require(size < maximum) { "CELLULAR_MEDIA_FRAME_TOO_LARGE" }
        output[size] = value.toByte()
        size += 1
    }

    override fun close() {
        // Closing twice is a no-op, so finish followed by use-block cleanup does not fail.
        if (closed) return
        output.fill(0)
        size = 0
        closed = true
    }
}
