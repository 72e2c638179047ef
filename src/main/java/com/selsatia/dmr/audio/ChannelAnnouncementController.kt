/*
 * Speaks channel, privacy, unavailable-channel and scan-result announcements through one Android
 * TextToSpeech engine built on the application context. Engine setup is asynchronous: onInit
 * reports success or failure to a readiness gate, which keeps the latest text offered before setup
 * and hands it back once the locale is accepted. Each announce method checks the cue settings,
 * applies rate and volume through configureVoice, then offers its text to the gate and speaks only
 * what the gate returns.
 */
package com.selsatia.dmr.audio

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import com.selsatia.dmr.core.model.ChannelAnnouncementMode
import com.selsatia.dmr.core.model.RadioCueSettings
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ChannelAnnouncementController @Inject constructor(
    @ApplicationContext context: Context,
) : TextToSpeech.OnInitListener {
    /**
     * Initialized before tts, so the gate already exists by the time the engine can report back
     * through onInit.
     */
    private val readiness = ChannelAnnouncementReadinessGate()
    private val tts = TextToSpeech(context.applicationContext, this).apply {
        setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
    }

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            readiness.markUnavailable()
            return
        }
        // A locale with missing data or no support counts as failure, so the gate turns
        // unavailable and every later offer is dropped instead of buffered.
        val languageResult = tts.setLanguage(Locale.getDefault())
        if (
            languageResult == TextToSpeech.LANG_MISSING_DATA ||
            languageResult == TextToSpeech.LANG_NOT_SUPPORTED
        ) {
            readiness.markUnavailable()
        } else {
            // markReady returns the text buffered during setup, if any, and it is spoken at once.
            readiness.markReady()?.let(::speakNow)
        }
    }

    fun announce(
        settings: RadioCueSettings,
        channelNumber: Int,
        channelName: String,
        privacyActive: Boolean,
    ) {
        val text = channelAnnouncementText(settings, channelNumber, channelName, privacyActive)
            ?: return
        configureVoice(settings)
        readiness.offer(text)?.let(::speakNow)
    }

    fun announcePrivacyLocked(settings: RadioCueSettings) {
        if (!settings.enabled || settings.channelAnnouncementMode == ChannelAnnouncementMode.OFF) return
        configureVoice(settings)
        readiness.offer("Unlock privacy")?.let(::speakNow)
    }

    fun announceChannelUnavailable(settings: RadioCueSettings) {
        if (!settings.enabled || settings.channelAnnouncementMode == ChannelAnnouncementMode.OFF) {
            return
        }
        if (!settings.announceUnavailableChannel) return
        configureVoice(settings)
        readiness.offer("Channel unavailable")?.let(::speakNow)
    }

    fun announceScanResult(
        settings: RadioCueSettings,
        channelName: String,
    ) {
        if (!settings.enabled || !settings.spokenScanResultEnabled) return
        configureVoice(settings)
        readiness.offer("Scan found $channelName")?.let(::speakNow)
    }

    private fun configureVoice(settings: RadioCueSettings) {
        // Rate is clamped to 0.6–1.4, so a setting of 2.0 speaks at 1.4. Volume is only stored
        // here and applied per utterance in speakNow.
        tts.setSpeechRate(settings.announcementSpeed.coerceIn(0.6f, 1.4f))
        speechVolume = settings.announcementVolume.coerceIn(0f, 1f)
    }

    /**
     * Volatile because announce methods write it while speakNow reads it, and speakNow is also
     * reached from onInit.
     */
    @Volatile
    private var speechVolume: Float = 1f

    private fun speakNow(text: String) {
        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, speechVolume)
        }
        // QUEUE_FLUSH drops whatever is still playing or queued, so each new announcement cuts off
        // the previous one. All announcements share the same utterance id.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, CHANNEL_UTTERANCE_ID)
    }

    private companion object {
        const val CHANNEL_UTTERANCE_ID = "linkd-cj1-channel"
    }
}
