/*
 * Fixed capture settings for direct microphone input, plus a floor for the recorder buffer size.
 */
package com.selsatia.dmr.radio.cj1

object Cj1ComJot26516DirectMicrophoneProfile {
    const val SAMPLE_RATE_HZ = 8_000
    const val FRAME_DURATION_MS = 10L
    /**
     * At 8 kHz, 10 ms is 80 samples of two bytes each.
     */
    const val PCM_FRAME_BYTES = 160
    const val MIN_RECORD_BUFFER_BYTES = 640

    // Raw, unprocessed capture source (MediaRecorder.AudioSource.UNPROCESSED).
    const val AUDIO_SOURCE_UNPROCESSED = 9

    /**
     * Example: a platform minimum of 320 becomes 640, which is four frames.
     */
    fun recorderBufferBytes(minimumBytes: Int): Int =
        maxOf(minimumBytes, MIN_RECORD_BUFFER_BYTES)
}
