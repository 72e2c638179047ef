/*
 * Wraps one started MediaCodec Opus encoder and one decoder for a single fixed narrowband profile.
 * open picks codecs from the regular codec list and configures the encoder at the profile's rate.
 * It configures the decoder at 48 kHz with a built identification header, then hands both codecs
 * to the constructor, releasing them if any step fails. Each encode or decode queues one frame,
 * waits for one output buffer, copies it out and zeroes the temporary arrays; decoded 48 kHz PCM
 * is then averaged down to the profile rate. encode, decode and close are synchronized on the
 * instance, and once closed, encode and decode fail.
 */
package com.selsatia.dmr.engine.cellular

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * MediaCodec-backed Opus encoder/decoder for the narrowband cellular profile.
 *
 * Callers transfer ownership of PCM frames and encoded frames; the adapter closes them and clears its
 * temporary arrays after copying them into or out of MediaCodec. MediaCodec itself owns its internal codec
 * buffers.
 *
 * MediaCodec timestamps are stream positions only; each queued frame advances them by the profile's frame
 * duration.
 */
internal class AndroidMediaCodecNarrowbandOpusAdapterV1 private constructor(
    private val profile: NarrowbandOpusProfile,
    acceptance: CellularAdapterAcceptance,
    private val encoder: MediaCodec,
    private val decoder: MediaCodec,
    val encoderName: String,
    val decoderName: String,
) : CellularNarrowbandOpusAdapter {
    /**
     * Advertises exactly the one profile this instance was opened with.
     */
    override val support = NarrowbandOpusAdapterSupport(
        acceptance = acceptance,
        supportedProfiles = setOf(profile),
        encodeSupported = true,
        decodeSupported = true,
        realOpusCodec = true,
        memoryOnlyFrames = true,
        payloadLoggingDisabled = true,
    )

    /**
     * The encoder and decoder keep separate clocks; each starts at 0 and grows by 20,000 µs per
     * queued frame for the 20 ms profile.
     */
    private var nextEncoderPresentationTimeUs = 0L
    private var nextDecoderPresentationTimeUs = 0L
    /**
     * Set only by close; it makes close run once and makes later encode and decode calls fail.
     */
    private var closed = false

    @Synchronized
    override fun encode(
        profile: NarrowbandOpusProfile,
        pcmFrame: OwnedCellularPcmFrame,
    ): Result<OwnedCellularEncodedVoiceFrame> = runCatching {
        var encoderInput: ByteArray? = null
        try {
            requireOpenProfile(profile)
            val samples = pcmFrame.borrowedSamples()
            // PCM16 little-endian, two bytes per sample, so a 160-sample frame becomes 320 bytes.
            encoderInput = ByteArray(samples.size * PCM16_BYTES_PER_SAMPLE).also { bytes ->
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples)
            }
            val inputTimestampUs = nextEncoderPresentationTimeUs
            // The clock advances before queueing, so a queue that fails still uses up one
            // timestamp slot.
            nextEncoderPresentationTimeUs = advancePresentationTime(inputTimestampUs)
            queueInput(encoder, encoderInput, inputTimestampUs, "CELLULAR_OPUS_ENCODER")
            // Encoded size varies per frame, so only the upper bound is checked, not an exact
            // size.
            val encoded = dequeueOneOutput(encoder, profile.maximumEncodedFrameBytes, exactBytes = null, "CELLULAR_OPUS_ENCODER")
            OwnedCellularEncodedVoiceFrame.takeOwned(profile, encoded)
        } finally {
            encoderInput?.fill(0)
            pcmFrame.close()
        }
    }

    @Synchronized
    override fun decode(
        profile: NarrowbandOpusProfile,
        encodedFrame: OwnedCellularEncodedVoiceFrame,
    ): Result<OwnedCellularPcmFrame> = runCatching {
        var decodedBytes: ByteArray? = null
        try {
            requireOpenProfile(profile)
            val inputTimestampUs = nextDecoderPresentationTimeUs
            nextDecoderPresentationTimeUs = advancePresentationTime(inputTimestampUs)
            queueInput(decoder, encodedFrame.borrowedBytes(), inputTimestampUs, "CELLULAR_OPUS_DECODER")
            // For 20 ms the decoder must return exactly 48 × 20 = 960 samples, which is 1,920
            // bytes, so the maximum and the exact size are the same.
            decodedBytes = dequeueOneOutput(
                decoder,
                maximumBytes = opusDecoderPcmBytes(profile),
                exactBytes = opusDecoderPcmBytes(profile),
                "CELLULAR_OPUS_DECODER",
            )
            val decoded48k = ShortArray(opusDecoderSamplesPerFrame(profile))
            try {
                ByteBuffer.wrap(decodedBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(decoded48k)
                // Averages 960 samples at 48 kHz down to 160 samples at 8 kHz.
                val followedPcm = downsampleOpusPcmToNarrowband(decoded48k, profile)
                OwnedCellularPcmFrame.takeOwned(profile, followedPcm)
            } finally {
                decoded48k.fill(0)
            }
        } finally {
            decodedBytes?.fill(0)
            encodedFrame.close()
        }
    }

    @Synchronized
    override fun close() {
        // A second close returns at once, so neither codec is stopped or released twice.
        if (closed) return
        closed = true
        releaseCodec(encoder)
        releaseCodec(decoder)
    }

    private fun requireOpenProfile(requested: NarrowbandOpusProfile) {
        check(!closed) { "CELLULAR_OPUS_ADAPTER_CLOSED" }
        require(requested == profile) { "CELLULAR_OPUS_PROFILE_NOT_SUPPORTED" }
    }

    /**
     * addExact throws on overflow instead of wrapping, and runCatching in the caller turns that
     * into a failed Result.
     */
    private fun advancePresentationTime(current: Long): Long =
        Math.addExact(current, profile.frameDurationMs * 1_000L)

    private fun queueInput(codec: MediaCodec, bytes: ByteArray, presentationTimeUs: Long, diagnosticPrefix: String) {
        // Waits up to 100 ms; a negative index means no input buffer became free in that time.
        val inputIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
        check(inputIndex >= 0) { "${diagnosticPrefix}_INPUT_TIMEOUT" }
        val inputBuffer = codec.getInputBuffer(inputIndex) ?: error("${diagnosticPrefix}_INPUT_BUFFER_UNAVAILABLE")
        // clear resets the position to 0 and the limit to capacity, so remaining() below is the
        // whole buffer.
        inputBuffer.clear()
        require(bytes.size <= inputBuffer.remaining()) { "${diagnosticPrefix}_INPUT_TOO_LARGE" }
        inputBuffer.put(bytes)
        codec.queueInputBuffer(inputIndex, 0, bytes.size, presentationTimeUs, 0)
    }

    /**
     * Polls up to 8 times at 100 ms each, so it gives up after roughly 800 ms. Status codes and
     * other negative indexes just use up an attempt. The result is a copy, and the codec buffer is
     * always released.
     */
    private fun dequeueOneOutput(
        codec: MediaCodec,
        maximumBytes: Int,
        exactBytes: Int?,
        diagnosticPrefix: String,
    ): ByteArray {
        val info = MediaCodec.BufferInfo()
        repeat(MAXIMUM_OUTPUT_ATTEMPTS) {
            val outputIndex = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)
            when {
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Unit
                outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                outputIndex >= 0 -> {
                    val outputBuffer = codec.getOutputBuffer(outputIndex)
                        ?: run {
                            codec.releaseOutputBuffer(outputIndex, false)
                            error("${diagnosticPrefix}_OUTPUT_BUFFER_UNAVAILABLE")
                        }
                    try {
                        // return@repeat moves on to the next attempt, and the finally block still
                        // releases this skipped config or empty buffer.
                        if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || info.size == 0) return@repeat
                        require(info.size in 1..maximumBytes) { "${diagnosticPrefix}_OUTPUT_SIZE_INVALID" }
                        if (exactBytes != null) require(info.size == exactBytes) { "${diagnosticPrefix}_PCM_SIZE_INVALID" }
                        // Written as capacity minus size so that offset plus size cannot overflow
                        // Int.
                        require(info.offset >= 0 && info.offset <= outputBuffer.capacity() - info.size) {
                            "${diagnosticPrefix}_OUTPUT_RANGE_INVALID"
                        }
                        outputBuffer.position(info.offset)
                        outputBuffer.limit(info.offset + info.size)
                        // This non-local return leaves the function; finally releases the buffer
                        // after the copy.
                        return ByteArray(info.size).also { outputBuffer.get(it) }
                    } finally {
                        codec.releaseOutputBuffer(outputIndex, false)
                    }
                }
                else -> Unit
            }
        }
        // Reached only when all 8 attempts pass without a usable buffer.
        error("${diagnosticPrefix}_OUTPUT_TIMEOUT")
    }

    companion object {
        /** The only supported profile: 8 kHz mono, 12 kbps Opus, 20 ms frames. */
        val PRODUCTION_NARROWBAND_PROFILE = NarrowbandOpusProfile(
            sampleRateHz = 8_000,
            channelCount = 1,
            frameDurationMs = 20,
            targetBitrateBitsPerSecond = 12_000,
            maximumEncodedFrameBytes = 160,
            inBandForwardErrorCorrection = false,
            discontinuousTransmission = false,
        )

        private const val CODEC_TIMEOUT_US = 100_000L
        private const val MAXIMUM_OUTPUT_ATTEMPTS = 8
        private const val PCM16_BYTES_PER_SAMPLE = 2
        /** The decoder is configured at the fixed 48 kHz Opus rate, not at the profile's 8 kHz. */
        private const val OPUS_CODEC_SAMPLE_RATE_HZ = 48_000
        /**
         * Used as KEY_MAX_INPUT_SIZE for both codecs.
         */
        private const val MAXIMUM_CODEC_BUFFER_BYTES = 8_192
        /**
         * 80 ms, given in nanoseconds.
         */
        private const val OPUS_SEEK_PREROLL_NS = 80_000_000L

        fun open(
            acceptance: CellularAdapterAcceptance,
            profile: NarrowbandOpusProfile = PRODUCTION_NARROWBAND_PROFILE,
        ): Result<AndroidMediaCodecNarrowbandOpusAdapterV1> = runCatching {
            // Any profile other than the production one is rejected before any codec is looked up
            // or created.
            require(profile == PRODUCTION_NARROWBAND_PROFILE && profile.isValid) {
                "CELLULAR_OPUS_PROFILE_NOT_SUPPORTED"
            }
            val encoderFormat = codecFormat(profile, isEncoder = true)
            val decoderFormat = codecFormat(profile, isEncoder = false)
            val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            val encoderName = codecList.findEncoderForFormat(encoderFormat)
                ?: throw IllegalArgumentException("CELLULAR_OPUS_ENCODER_UNAVAILABLE")
            val decoderName = codecList.findDecoderForFormat(decoderFormat)
                ?: throw IllegalArgumentException("CELLULAR_OPUS_DECODER_UNAVAILABLE")

            // Locals own the codecs until construction succeeds; they are then nulled so the
            // finally block releases codecs only on failure.
            var encoder: MediaCodec? = null
            var decoder: MediaCodec? = null
            try {
                encoder = MediaCodec.createByCodecName(encoderName).also { codec ->
                    codec.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    codec.start()
                }
                decoder = MediaCodec.createByCodecName(decoderName).also { codec ->
                    codec.configure(decoderFormat, null, null, 0)
                    codec.start()
                }
                // The value of the also block is the adapter, so it becomes the Result value of
                // open.
                AndroidMediaCodecNarrowbandOpusAdapterV1(
                    profile = profile,
                    acceptance = acceptance,
                    encoder = encoder,
                    decoder = decoder,
                    encoderName = encoderName,
                    decoderName = decoderName,
                ).also {
                    encoder = null
                    decoder = null
                }
            } finally {
                encoder?.let { releaseCodec(it) }
                decoder?.let { releaseCodec(it) }
            }
        }

        private fun codecFormat(profile: NarrowbandOpusProfile, isEncoder: Boolean): MediaFormat =
            MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_OPUS,
                if (isEncoder) profile.sampleRateHz else OPUS_CODEC_SAMPLE_RATE_HZ,
                profile.channelCount,
            ).apply {
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAXIMUM_CODEC_BUFFER_BYTES)
                if (isEncoder) {
                    setInteger(MediaFormat.KEY_BIT_RATE, profile.targetBitrateBitsPerSecond)
                    setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
                } else {
                    setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                    // The decoder has no stream container, so the identification header and delays
                    // are supplied here as codec-specific data.
                    setByteBuffer("csd-0", ByteBuffer.wrap(opusIdentificationHeader(profile)))
                    // csd-1/csd-2 are a Java Long expressed in the local native byte order, not Opus' little-endian header.
                    setByteBuffer("csd-1", nativeLongBuffer(0L))
                    setByteBuffer("csd-2", nativeLongBuffer(OPUS_SEEK_PREROLL_NS))
                }
            }

        /** Opus identification header ("OpusHead") handed to the decoder as csd-0. */
        private fun opusIdentificationHeader(profile: NarrowbandOpusProfile): ByteArray =
            ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).run {
                // 8 + 1 + 1 + 2 + 4 + 2 + 1 = 19 bytes, which fills the allocated buffer exactly,
                // so array() has no trailing padding.
                put("OpusHead".toByteArray(Charsets.US_ASCII))
                put(1.toByte()) // version
                put(profile.channelCount.toByte())
                putShort(0) // pre-skip
                // Stores the profile's input rate (8,000), not the 48 kHz decoding rate.
                putInt(profile.sampleRateHz)
                putShort(0) // output gain
                put(0.toByte()) // mapping family 0
                array()
            }

        private fun nativeLongBuffer(value: Long): ByteBuffer =
            ByteBuffer.allocate(Long.SIZE_BYTES).order(ByteOrder.nativeOrder()).putLong(value).apply { flip() }

        private fun releaseCodec(codec: MediaCodec) {
            // Each step is wrapped on its own so that a failing stop still attempts release, and
            // neither failure reaches the caller.
            runCatching { codec.stop() }
            runCatching { codec.release() }
        }
    }
}
