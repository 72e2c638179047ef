/*
 * Creates account rooms, each backed by a new LiveKit Room built from the application context.
 * Microphone publishing uses the speech preset's maximum bitrate.
 */
package com.selsatia.dmr.account

import android.content.Context
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.participant.AudioPresets
import io.livekit.android.room.participant.AudioTrackPublishDefaults

internal class LiveKitAccountCellularRoomFactory(
    private val applicationContext: Context,
) : AccountCellularRoomFactory {
    /**
     * The three booleans are passed in AudioTrackPublishDefaults' constructor order. Each call
     * yields an independent room.
     */
    override fun create(): AccountCellularRoom = LiveKitAccountCellularRoom(
        delegate = LiveKit.create(
            appContext = applicationContext,
            options = RoomOptions(
                audioTrackPublishDefaults = AudioTrackPublishDefaults(
                    AudioPresets.SPEECH.maxBitrate,
                    false,
                    true,
                    false,
                ),
            ),
        ),
    )
}
