/*
 * Describes an Opus encoding profile and checks it against narrowband limits: 8 kHz mono, listed
 * frame durations, a bitrate and packet size range, and a packet ceiling large enough for the
 * target bitrate. isValid is true only when validationIssues finds nothing.
 */
package com.selsatia.dmr.engine.cellular

data class NarrowbandOpusProfile(
    val sampleRateHz: Int,
    val channelCount: Int,
    val frameDurationMs: Int,
    val targetBitrateBitsPerSecond: Int,
    val maximumEncodedFrameBytes: Int,
    val inBandForwardErrorCorrection: Boolean,
    val discontinuousTransmission: Boolean
) {
    /**
     * Computed in Long to avoid Int overflow; for example, 8000 Hz at 20 ms gives 160 samples.
     */
    val samplesPerFrame: Int
        get() = ((sampleRateHz.toLong() * frameDurationMs) / 1_000L).toInt()

    /**
     * Collects every failing rule rather than stopping at the first; the set holds each issue at
     * most once.
     */
    fun validationIssues(): Set<NarrowbandOpusProfileIssue> {
        val issues = mutableSetOf<NarrowbandOpusProfileIssue>()
        if (sampleRateHz != 8_000) issues.add(NarrowbandOpusProfileIssue.SAMPLE_RATE)
        if (channelCount != 1) issues.add(NarrowbandOpusProfileIssue.CHANNEL_COUNT)
        if (frameDurationMs !in SUPPORTED_FRAME_DURATIONS_MS) {
            issues.add(NarrowbandOpusProfileIssue.FRAME_DURATION)
        }
        if (targetBitrateBitsPerSecond !in 6_000..20_000) {
            issues.add(NarrowbandOpusProfileIssue.BITRATE)
        }
        if (maximumEncodedFrameBytes !in 16..1_275) {
            issues.add(NarrowbandOpusProfileIssue.MAXIMUM_PACKET_BYTES)
        }

        // Smallest whole number of bytes one frame needs at the target bitrate, rounded up: 12000
        // bps at 20 ms gives (240000 + 7999) / 8000 = 30.
        val minimumBytes =
            (targetBitrateBitsPerSecond.toLong() * frameDurationMs + 7_999L) / 8_000L
        // A ceiling below that minimum is flagged even inside 16..1275; for example, 20000 bps at
        // 60 ms needs 150 bytes, so a ceiling of 100 fails.
        if (maximumEncodedFrameBytes.toLong() in 1..<minimumBytes) {
            issues.add(NarrowbandOpusProfileIssue.MAXIMUM_PACKET_BYTES)
        }

        return issues.toSet()
    }

    /**
     * Recomputed on every read, so it follows the current field values.
     */
    val isValid: Boolean
        get() = validationIssues().isEmpty()

    private companion object {
        val SUPPORTED_FRAME_DURATIONS_MS = setOf(5, 10, 20, 40, 60)
    }
}
