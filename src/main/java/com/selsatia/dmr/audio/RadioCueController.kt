/*
 * Plays short radio sound cues through a one-stream SoundPool and stores the radio cue and
 * selector settings in the app's preferences DataStore. At construction the five cue samples are
 * queued for loading, and a load-complete listener records each sample id whose load finished with
 * status 0. play fires a sample only after its id appears in that set. settings maps the stored
 * preferences to a RadioCueSettings with defaults and clamped ranges, and updateSettings writes
 * every field back under the same keys, which causes settings to emit again.
 */
package com.selsatia.dmr.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.selsatia.dmr.R
import com.selsatia.dmr.core.model.ChannelAnnouncementMode
import com.selsatia.dmr.core.model.RadioCueSettings
import com.selsatia.dmr.core.model.RadioSoundProfile
import com.selsatia.dmr.linkdPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@Singleton
class RadioCueController @Inject constructor(
    @ApplicationContext context: Context
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; this scope runs the eager
     * collection behind settings on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The load-complete listener adds ids here and play reads them, possibly on different threads,
     * which is why the set is concurrent.
     */
    private val loadedSampleIds = ConcurrentHashMap.newKeySet<Int>()

    /**
     * With one stream, at most one cue sounds at a time. Every cue plays at priority 1, so
     * starting one while another plays lets SoundPool stop a stream.
     */
    private val soundPool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
        .also { pool ->
            pool.setOnLoadCompleteListener { _, sampleId, status ->
                if (status == 0) loadedSampleIds += sampleId
            }
        }

    /**
     * load returns an id at once while decoding runs asynchronously, so ids exist here before they
     * are playable. This property must stay below soundPool because Kotlin runs property
     * initializers in declaration order.
     */
    private val sampleIds = mapOf(
        RadioCue.PTT_DENIED to soundPool.load(appContext, R.raw.linkd_cue_ptt_denied, 1),
        RadioCue.PTT_ENDED to soundPool.load(appContext, R.raw.linkd_cue_ptt_ended, 1),
        RadioCue.CALL_ALERT to soundPool.load(appContext, R.raw.linkd_cue_call_alert, 1),
        RadioCue.SCAN_STARTED to soundPool.load(appContext, R.raw.linkd_cue_scan_on, 1),
        RadioCue.SCAN_STOPPED to soundPool.load(appContext, R.raw.linkd_cue_scan_off, 1)
    )

    /**
     * Eagerly starts collecting at construction, so value is the default RadioCueSettings() until
     * the first read maps. catch replaces a failed read with defaults, and distinctUntilChanged
     * drops values equal to the previous one.
     */
    val settings: StateFlow<RadioCueSettings> = appContext.linkdPreferences.data
        .map { prefs ->
            // Without a stored profile, the enabled flag decides between CUSTOM and SILENT
            val profile = prefs[RADIO_CUES_PROFILE]
                ?.let { name -> RadioSoundProfile.entries.find { it.name == name } }
                ?: if (prefs[RADIO_CUES_ENABLED] == true) RadioSoundProfile.CUSTOM else RadioSoundProfile.SILENT
            // Missing keys take the defaults shown. Stored numbers are clamped, so a stored speed
            // of 2.0 reads as 1.4. An unknown channel mode name falls back to OFF.
            RadioCueSettings(
                enabled = prefs[RADIO_CUES_ENABLED] ?: false,
                profile = profile,
                pttFeedbackEnabled = prefs[RADIO_CUES_PTT] ?: false,
                callAlertEnabled = prefs[RADIO_CUES_CALL_ALERT] ?: false,
                scanEnabled = prefs[RADIO_CUES_SCAN] ?: false,
                spokenScanResultEnabled = prefs[RADIO_CUES_SPOKEN_SCAN_RESULT] ?: false,
                channelAnnouncementMode = prefs[RADIO_CUES_CHANNEL_ANNOUNCEMENT]
                    ?.let { name -> ChannelAnnouncementMode.entries.find { it.name == name } }
                    ?: ChannelAnnouncementMode.OFF,
                announcePrivacyStatus = prefs[RADIO_CUES_CHANNEL_PRIVACY] ?: false,
                announceUnavailableChannel = prefs[RADIO_CUES_CHANNEL_UNAVAILABLE] ?: true,
                announcementSpeed = (prefs[RADIO_CUES_ANNOUNCEMENT_SPEED] ?: 1.0f).coerceIn(0.6f, 1.4f),
                announcementVolume = (prefs[RADIO_CUES_ANNOUNCEMENT_VOLUME] ?: 1.0f).coerceIn(0f, 1f),
                cueVolume = (prefs[RADIO_CUES_VOLUME] ?: 1.0f).coerceIn(0f, 1f),
                selectorWrapAround = prefs[RADIO_SELECTOR_WRAP] ?: true,
                selectorFavoritesOnly = prefs[RADIO_SELECTOR_FAVORITES] ?: false,
                selectorBannerEnabled = prefs[RADIO_SELECTOR_BANNER] ?: true
            )
        }
        .distinctUntilChanged()
        .catch { emit(RadioCueSettings()) }
        .stateIn(scope, SharingStarted.Eagerly, RadioCueSettings())

    /**
     * Every field is written in one edit transaction and clamped to the same ranges used when
     * reading, so stored values read back unchanged. The call suspends until the write finishes.
     */
    suspend fun updateSettings(value: RadioCueSettings) {
        appContext.linkdPreferences.edit { prefs ->
            prefs[RADIO_CUES_ENABLED] = value.enabled
            prefs[RADIO_CUES_PROFILE] = value.profile.name
            prefs[RADIO_CUES_PTT] = value.pttFeedbackEnabled
            prefs[RADIO_CUES_CALL_ALERT] = value.callAlertEnabled
            prefs[RADIO_CUES_SCAN] = value.scanEnabled
            prefs[RADIO_CUES_SPOKEN_SCAN_RESULT] = value.spokenScanResultEnabled
            prefs[RADIO_CUES_CHANNEL_ANNOUNCEMENT] = value.channelAnnouncementMode.name
            prefs[RADIO_CUES_CHANNEL_PRIVACY] = value.announcePrivacyStatus
            prefs[RADIO_CUES_CHANNEL_UNAVAILABLE] = value.announceUnavailableChannel
            prefs[RADIO_CUES_ANNOUNCEMENT_SPEED] = value.announcementSpeed.coerceIn(0.6f, 1.4f)
            prefs[RADIO_CUES_ANNOUNCEMENT_VOLUME] = value.announcementVolume.coerceIn(0f, 1f)
            prefs[RADIO_CUES_VOLUME] = value.cueVolume.coerceIn(0f, 1f)
            prefs[RADIO_SELECTOR_WRAP] = value.selectorWrapAround
            prefs[RADIO_SELECTOR_FAVORITES] = value.selectorFavoritesOnly
            prefs[RADIO_SELECTOR_BANNER] = value.selectorBannerEnabled
        }
    }

    /**
     * Returns silently if the current settings do not allow the cue, if the cue has no sample, or
     * if its sample has not finished loading. A cueVolume of 1.3 plays at 1.0 on both channels.
     */
    fun play(cue: RadioCue) {
        val current = settings.value
        if (!current.allows(cue)) return
        val sampleId = sampleIds[cue] ?: return
        if (!loadedSampleIds.contains(sampleId)) return
        val volume = current.cueVolume.coerceIn(0f, 1f)
        // The arguments are left volume, right volume, priority 1, loop 0 (play once) and rate 1f
        // (normal speed).
        soundPool.play(sampleId, volume, volume, 1, 0, 1f)
    }

    /**
     * The string keys name the stored preferences, so renaming one abandons its saved value. Enum
     * fields are saved by constant name, so a renamed constant no longer matches and falls back as
     * in settings.
     */
    companion object {
        val RADIO_CUES_ENABLED = booleanPreferencesKey("radio_cues_enabled")
        val RADIO_CUES_PROFILE = stringPreferencesKey("radio_cues_profile")
        val RADIO_CUES_PTT = booleanPreferencesKey("radio_cues_ptt_feedback")
        val RADIO_CUES_CALL_ALERT = booleanPreferencesKey("radio_cues_call_alert")
        val RADIO_CUES_SCAN = booleanPreferencesKey("radio_cues_scan")
        val RADIO_CUES_SPOKEN_SCAN_RESULT = booleanPreferencesKey("radio_cues_spoken_scan_result")
        val RADIO_CUES_CHANNEL_ANNOUNCEMENT = stringPreferencesKey("radio_cues_channel_announcement")
        val RADIO_CUES_CHANNEL_PRIVACY = booleanPreferencesKey("radio_cues_channel_privacy")
        val RADIO_CUES_CHANNEL_UNAVAILABLE = booleanPreferencesKey("radio_cues_channel_unavailable")
        val RADIO_CUES_ANNOUNCEMENT_SPEED = floatPreferencesKey("radio_cues_announcement_speed")
        val RADIO_CUES_ANNOUNCEMENT_VOLUME = floatPreferencesKey("radio_cues_announcement_volume")
        val RADIO_CUES_VOLUME = floatPreferencesKey("radio_cues_volume")
        val RADIO_SELECTOR_WRAP = booleanPreferencesKey("radio_selector_wrap")
        val RADIO_SELECTOR_FAVORITES = booleanPreferencesKey("radio_selector_favorites")
        val RADIO_SELECTOR_BANNER = booleanPreferencesKey("radio_selector_banner")
    }
}
