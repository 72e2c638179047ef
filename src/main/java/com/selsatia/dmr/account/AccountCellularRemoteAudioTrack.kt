/*
 * Describes a remote participant's audio track, identified by participant identity, to which audio
 * sinks can be attached and detached.
 */
package com.selsatia.dmr.account

import java.util.concurrent.ExecutionException
import livekit.org.webrtc.AudioTrackSink

interface AccountCellularRemoteAudioTrack {
    val participantIdentity: String

    @Throws(InterruptedException::class, ExecutionException::class)
    fun addSink(sink: AudioTrackSink)

    @Throws(InterruptedException::class, ExecutionException::class)
    fun removeSink(sink: AudioTrackSink)
}
