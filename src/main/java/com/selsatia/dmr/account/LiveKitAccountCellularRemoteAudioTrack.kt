/*
 * Adapts a LiveKit remote audio track to the account track interface, forwarding sink registration
 * and carrying the sending participant's identity.
 */
package com.selsatia.dmr.account

import io.livekit.android.room.track.RemoteAudioTrack
import livekit.org.webrtc.AudioTrackSink

internal class LiveKitAccountCellularRemoteAudioTrack(
    private val delegate: RemoteAudioTrack,
    override val participantIdentity: String,
) : AccountCellularRemoteAudioTrack {
    override fun addSink(sink: AudioTrackSink) {
        delegate.addSink(sink)
    }

    override fun removeSink(sink: AudioTrackSink) {
        delegate.removeSink(sink)
    }

    /**
     * Equality and hash follow the wrapped track's reference, so two handles over one LiveKit
     * track compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is LiveKitAccountCellularRemoteAudioTrack && delegate === other.delegate

    override fun hashCode(): Int = System.identityHashCode(delegate)
}
