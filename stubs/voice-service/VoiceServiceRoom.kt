// Part of the media server stand-in (VoiceService): one participant's connection to a room, in the
// form the app's cellular runtime drives (AccountCellularRoom). The app gets these through
// VoiceServiceRoomFactoryShadow; another phone in a test uses one directly.
package voiceservice

import com.selsatia.dmr.account.AccountCellularRoom
import com.selsatia.dmr.account.AccountCellularRoomEvent
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

internal class VoiceServiceRoom : AccountCellularRoom {
    internal val events = Channel<AccountCellularRoomEvent>(Channel.UNLIMITED)
    var identity: String? = null
    var roomName: String? = null
    /** This participant's published microphone, while it has one. */
    var track: VoiceServiceTrack? = null
    internal var floorHint: JSONObject? = null

    override val participantCount: Int get() = VoiceService.others(this).size

    override suspend fun connect(serverUrl: String, token: String) = VoiceService.join(this, serverUrl, token)

    override suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = VoiceService.publish(this, enabled)

    override suspend fun collectEvents(collector: suspend (AccountCellularRoomEvent) -> Unit) {
        for (event in events) collector(event)
    }

    override fun release() {
        VoiceService.leave(this)
        events.close()
    }

    /** Sends 16-bit mono PCM at 48 kHz from this participant's microphone, 10 ms a frame. */
    fun speak(pcm: ByteArray) {
        val published = track ?: return
        pcm.toList().chunked(960).forEach { published.deliver(it.toByteArray()) }
    }
}
