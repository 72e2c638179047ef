// Part of the media server stand-in (VoiceService): joins it to the started app. The app's media
// runtime builds its rooms with LiveKitAccountCellularRoomFactory, whose LiveKit room needs WebRTC's
// native code; under Robolectric this shadow hands out a VoiceServiceRoom instead, so the app's own
// runtime (grant, lease, floor, microphone, remote audio and archive) runs unchanged above it.
package voiceservice

import com.selsatia.dmr.account.AccountCellularRoom
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.selsatia.dmr.account.LiveKitAccountCellularRoomFactory", isInAndroidSdk = false)
internal class VoiceServiceRoomFactoryShadow {
    @Implementation
    fun create(): AccountCellularRoom = VoiceServiceRoom()
}
