/*
 * Names each rule a narrowband Opus profile can fail during validation.
 */
package com.selsatia.dmr.engine.cellular

enum class NarrowbandOpusProfileIssue {
    SAMPLE_RATE,
    CHANNEL_COUNT,
    FRAME_DURATION,
    BITRATE,
    MAXIMUM_PACKET_BYTES
}
