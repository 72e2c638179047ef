// Part of the media server stand-in (VoiceService): a participant's published microphone as the
// others subscribe to it; each sink added gets the PCM the participant speaks.
package voiceservice

import com.selsatia.dmr.account.AccountCellularRemoteAudioTrack
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.AudioTrackSink

class VoiceServiceTrack(override val participantIdentity: String) : AccountCellularRemoteAudioTrack {
    private val sinks = CopyOnWriteArrayList<AudioTrackSink>()

    override fun addSink(sink: AudioTrackSink) {
        sinks += sink
    }

    override fun removeSink(sink: AudioTrackSink) {
        sinks -= sink
    }

    internal fun deliver(frame: ByteArray) {
        sinks.forEach { it.onData(ByteBuffer.wrap(frame), 16, 48_000, 1, frame.size / 2, System.currentTimeMillis()) }
    }
}
