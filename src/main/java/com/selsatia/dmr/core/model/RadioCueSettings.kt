/*
 * Holds the user's audio cue and accessibility settings as an immutable data class. By default it
 * is switched off with the SILENT profile, but unavailable-channel announcements and the
 * selector's wrap-around and banner start on, and speed and volumes start at 1.0.
 */
package com.selsatia.dmr.core.model

/**
 * User-facing audio feedback and accessibility settings.
 */
data class RadioCueSettings(
    // Master control.
    val enabled: Boolean = false,
    val profile: com.selsatia.dmr.core.model.RadioSoundProfile = com.selsatia.dmr.core.model.RadioSoundProfile.SILENT,
    val pttFeedbackEnabled: Boolean = false,
    val callAlertEnabled: Boolean = false,
    val scanEnabled: Boolean = false,
    val spokenScanResultEnabled: Boolean = false,
    val channelAnnouncementMode: com.selsatia.dmr.core.model.ChannelAnnouncementMode = com.selsatia.dmr.core.model.ChannelAnnouncementMode.OFF,
    val announcePrivacyStatus: Boolean = false,
    val announceUnavailableChannel: Boolean = true,
    val announcementSpeed: Float = 1.0f,
    val announcementVolume: Float = 1.0f,
    val cueVolume: Float = 1.0f,
    // Channel-selector behaviour.
    val selectorWrapAround: Boolean = true,
    val selectorFavoritesOnly: Boolean = false,
    val selectorBannerEnabled: Boolean = true
) {
    /**
     * Counts five feedback categories, with announcements counted whenever the mode is not OFF;
     * `enabled`, `profile` and the selector flags are ignored. For example, PTT feedback plus any
     * non-OFF mode gives 2, even with `enabled` false.
     */
    val enabledCategoryCount: Int
        get() = listOf(
            pttFeedbackEnabled,
            callAlertEnabled,
            scanEnabled,
            spokenScanResultEnabled,
            channelAnnouncementMode != com.selsatia.dmr.core.model.ChannelAnnouncementMode.OFF
        ).count { it }
}
