/*
 * Audio sink that accepts every frame and discards it; as an object, one shared instance serves
 * every registration.
 */
package com.selsatia.dmr.account

import java.nio.ByteBuffer
import livekit.org.webrtc.AudioTrackSink

internal object NoopAccountIncomingArchiveSink : AudioTrackSink {
    override fun onData(
        audioData: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        numberOfChannels: Int,
        numberOfFrames: Int,
        absoluteCaptureTimestampMs: Long,
    ) = Unit
}
