/*
 * Wraps a LiveKit Room behind the account room interface. collectEvents translates LiveKit room
 * events into account events, while connect, microphone control and release pass straight through
 * to the room. Each microphone audio subscription is wrapped once and stored in a map keyed by the
 * LiveKit track. The later unsubscribe event can then hand back that same handle. The map is
 * changed only inside collectEvents, so subscriptions are tracked only while events are being
 * collected.
 */
package com.selsatia.dmr.account

import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track

internal class LiveKitAccountCellularRoom(
    private val delegate: Room,
) : AccountCellularRoom {
    /**
     * Entries are added on microphone subscribe and removed on unsubscribe, which keeps at most
     * one handle per LiveKit track.
     */
    private val incomingAudioTracks = LinkedHashMap<RemoteAudioTrack, AccountCellularRemoteAudioTrack>()

    /**
     * Counts remote participants only; the local participant is not included.
     */
    override val participantCount: Int
        get() = delegate.remoteParticipants.size

    override suspend fun collectEvents(collector: suspend (AccountCellularRoomEvent) -> Unit) {
        // Suspends while the room's event flow runs; event types not listed below fall to the else
        // branch and are dropped.
        delegate.events.collect { event ->
            when (event) {
                is RoomEvent.Reconnecting -> collector(AccountCellularRoomEvent.Reconnecting)
                is RoomEvent.Reconnected -> collector(AccountCellularRoomEvent.Reconnected)
                is RoomEvent.Disconnected -> collector(AccountCellularRoomEvent.Disconnected)
                is RoomEvent.ParticipantConnected, is RoomEvent.ParticipantDisconnected ->
                    collector(AccountCellularRoomEvent.ParticipantsChanged)
                is RoomEvent.TrackSubscribed -> {
                    val audioTrack = event.track as? RemoteAudioTrack
                    val identity = event.participant.identity?.value
                    // Tracks from other sources, such as screen-share audio, and tracks whose
                    // participant has no identity are ignored and never enter the map.
                    if (audioTrack != null && identity != null &&
                        event.publication.source == Track.Source.MICROPHONE
                    ) {
                        val trackHandle = LiveKitAccountCellularRemoteAudioTrack(
                            delegate = audioTrack,
                            participantIdentity = identity,
                        )
                        incomingAudioTracks[audioTrack] = trackHandle
                        collector(AccountCellularRoomEvent.IncomingAudioSubscribed(trackHandle))
                    }
                }
                is RoomEvent.TrackUnsubscribed -> {
                    (event.track as? RemoteAudioTrack)?.let { track ->
                        incomingAudioTracks.remove(track)?.let { trackHandle ->
                            collector(AccountCellularRoomEvent.IncomingAudioUnsubscribed(trackHandle))
                        }
                    }
                }
                is RoomEvent.DataReceived -> collector(
                    AccountCellularRoomEvent.DataReceived(
                        topic = event.topic,
                        data = event.data.copyOf(),
                    ),
                )
                else -> Unit
            }
        }
    }

    override suspend fun connect(serverUrl: String, token: String) {
        delegate.connect(serverUrl, token)
    }

    override suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean =
        delegate.localParticipant.setMicrophoneEnabled(enabled)

    override fun release() {
        delegate.release()
    }
}
