/*
 * Top-level function used by ChannelAnnouncementController.announce, where a null result makes
 * that call return before configuring the voice or speaking.
 */
@file:JvmName("ChannelAnnouncementControllerKt")

package com.selsatia.dmr.audio

import com.selsatia.dmr.core.model.ChannelAnnouncementMode
import com.selsatia.dmr.core.model.RadioCueSettings

/** Builds the spoken channel announcement, or null when announcements are off. */
fun channelAnnouncementText(
    settings: RadioCueSettings,
    channelNumber: Int,
    channelName: String,
    privacyActive: Boolean,
): String? {
    if (!settings.enabled) return null
    // NUMBER_AND_NAME for channel 3 named Gate gives "Channel 3, Gate".
    val identity = when (settings.channelAnnouncementMode) {
        ChannelAnnouncementMode.OFF -> return null
        ChannelAnnouncementMode.NUMBER -> "Channel $channelNumber"
        ChannelAnnouncementMode.NAME -> channelName
        ChannelAnnouncementMode.NUMBER_AND_NAME -> "Channel $channelNumber, $channelName"
    }
    // With privacy status on, that becomes "Channel 3, Gate, private" or "Channel 3, Gate, clear".
    return if (settings.announcePrivacyStatus) {
        "$identity, ${if (privacyActive) "private" else "clear"}"
    } else {
        identity
    }
}
