/*
 * Writes samples in blocking mode and fails with an error code unless every sample is accepted.
 */
package com.selsatia.dmr.cellular

import android.media.AudioTrack

private fun AudioTrack.playAndCloseOutputWrite(samples: ShortArray) {
    val written = write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
    check(written == samples.size) { "CELLULAR_AUDIO_OUTPUT_WRITE_FAILED" }
}
