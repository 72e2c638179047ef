// Stand-in for the media server (LiveKit, wss://voice-service.example/livekit) that account
// cellular push-to-talk joins with the account server's grant: WebRTC's native code cannot load on
// the test JVM, so rooms live in memory here. It checks each token as the media server would (HS256
// with the API secret the account stand-in shares, expiry, room join), lets a participant publish
// its microphone only while the account server holds the talkgroup's floor for it (asked through
// the account stand-in's floor lookup, a JVM-wide setting), and tells the others of each published
// track, floor hint and arrival. VoiceServiceRoom is one participant's connection.
package voiceservice

import com.selsatia.dmr.account.AccountCellularRoomEvent
import java.net.URI
import java.time.Instant
import java.util.Base64
import java.util.function.BiFunction
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

internal object VoiceService {
    const val URL = "wss://voice-service.example/livekit"
    /** The advisory topic the app reads floor hints on. */
    private const val FLOOR_TOPIC = "linkd.floor.v1"
    private val rooms = HashMap<String, MutableList<VoiceServiceRoom>>()

    /** Admits [room] with [token] (the grant's), or throws as a refused connection. */
    @Synchronized
    fun join(room: VoiceServiceRoom, serverUrl: String, token: String) {
        check(URI(serverUrl).host == URI(URL).host) { "No media server at $serverUrl" }
        val parts = token.split('.')
        check(parts.size == 3) { "401: malformed token" }
        val secret = checkNotNull(System.getProperty("voice-service.example.apiSecret")) { "the account API stand-in is not running" }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("${parts[0]}.${parts[1]}".toByteArray()))
        check(expected == parts[2]) { "401: invalid token signature" }
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        val now = Instant.now().epochSecond
        check(claims.getLong("nbf") <= now && now < claims.getLong("exp")) { "401: token expired" }
        val video = claims.getJSONObject("video")
        check(video.getBoolean("roomJoin")) { "401: token does not join rooms" }
        room.identity = claims.getString("sub")
        room.roomName = video.getString("room")
        val present = rooms.getOrPut(room.roomName!!) { mutableListOf() }
        // A second connection under one identity replaces the first.
        present.filter { it.identity == room.identity }.forEach { earlier ->
            leave(earlier)
            earlier.events.trySend(AccountCellularRoomEvent.Disconnected)
        }
        present.forEach { other ->
            other.events.trySend(AccountCellularRoomEvent.ParticipantsChanged)
            other.track?.let { room.events.trySend(AccountCellularRoomEvent.IncomingAudioSubscribed(it)) }
        }
        present += room
    }

    @Synchronized
    fun others(room: VoiceServiceRoom): List<VoiceServiceRoom> = rooms[room.roomName].orEmpty().filter { it !== room }

    /** Publishes or unpublishes [room]'s microphone; publishing needs the talkgroup's floor. */
    @Synchronized
    fun publish(room: VoiceServiceRoom, enabled: Boolean): Boolean {
        if (room.roomName == null) return false
        if (enabled) {
            if (room.track != null) return true
            @Suppress("UNCHECKED_CAST")
            val floors = System.getProperties()["voice-service.example.floor"] as BiFunction<String, String, String?>
            val hint = floors.apply(room.roomName!!, room.identity!!) ?: return false
            room.track = VoiceServiceTrack(room.identity!!)
            room.floorHint = JSONObject(hint)
            others(room).forEach {
                it.events.trySend(AccountCellularRoomEvent.DataReceived(FLOOR_TOPIC, hint.toByteArray()))
                it.events.trySend(AccountCellularRoomEvent.IncomingAudioSubscribed(room.track!!))
            }
        } else {
            val track = room.track ?: return true
            room.track = null
            val released = room.floorHint!!.put("state", "released").toString().toByteArray()
            others(room).forEach {
                it.events.trySend(AccountCellularRoomEvent.IncomingAudioUnsubscribed(track))
                it.events.trySend(AccountCellularRoomEvent.DataReceived(FLOOR_TOPIC, released))
            }
        }
        return true
    }

    @Synchronized
    fun leave(room: VoiceServiceRoom) {
        publish(room, false)
        if (rooms[room.roomName]?.remove(room) == true) others(room).forEach { it.events.trySend(AccountCellularRoomEvent.ParticipantsChanged) }
    }
}
