package com.selsatia.dmr.engine.cellular

/**
 * Averages each group of 48 kHz decoder samples down to the profile's rate.
 * Only the 6:1 ratio is accepted; other ratios fail instead of being averaged
 * at the wrong ratio.
 */
internal fun downsampleOpusPcmToNarrowband(
    decoded48Khz: ShortArray,
    profile: NarrowbandOpusProfile,
): ShortArray {
    // 48_000 / 8_000 gives ratio 6; rates that do not divide 48 kHz evenly fail.
    require(profile.sampleRateHz > 0 && OPUS_DECODER_SAMPLE_RATE_HZ % profile.sampleRateHz == 0) {
        "CELLULAR_OPUS_RESAMPLE_RATIO_INVALID"
    }
    val ratio = OPUS_DECODER_SAMPLE_RATE_HZ / profile.sampleRateHz
    // 960 decoded samples give 160 outputs, each the mean of 6 consecutive inputs.
    require(ratio == 6 && decoded48Khz.size == profile.samplesPerFrame * ratio) {
        "CELLULAR_OPUS_DECODER_PCM_SIZE_INVALID"
    }
    return ShortArray(profile.samplesPerFrame) { sampleIndex ->
        val base = sampleIndex * ratio
        // An Int sum of six shorts cannot overflow, and division truncates toward zero.
        var sum = 0
        for (i in 0 until ratio) {
            sum += decoded48Khz[base + i]
        }
        (sum / ratio).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
    }
}

/**
 * The Opus MediaCodec decoder outputs PCM at a fixed 48 kHz, so a frame holds
 * 48 samples per millisecond regardless of the profile's sample rate.
 */
internal fun opusDecoderSamplesPerFrame(profile: NarrowbandOpusProfile): Int {
    require(profile.frameDurationMs > 0) { "CELLULAR_OPUS_DECODER_PROFILE_INVALID" }
    // 48 × 20 ms = 960 samples; multiplyExact throws on overflow.
    return Math.multiplyExact(48, profile.frameDurationMs)
}

internal fun opusDecoderPcmBytes(profile: NarrowbandOpusProfile): Int =
    Math.multiplyExact(opusDecoderSamplesPerFrame(profile), /* shorts */ 2)

private const val OPUS_DECODER_SAMPLE_RATE_HZ = 48_000
