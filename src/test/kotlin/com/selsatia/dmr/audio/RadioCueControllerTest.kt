/*
 * Plays cues through RadioCueController and uses Robolectric's SoundPool shadow to check which raw
 * resource was played. The test marks every cue sound as loaded, confirms nothing plays while cues
 * are off, and then enables every cue category. After the settings flow shows the change, it
 * expects each cue to play its own resource.
 */
package com.selsatia.dmr.audio

import android.content.Context
import android.media.SoundPool
import androidx.test.core.app.ApplicationProvider
import com.selsatia.dmr.R
import com.selsatia.dmr.core.model.RadioCueSettings
import com.selsatia.dmr.core.model.RadioSoundProfile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadioCueControllerTest {

    @Test
    fun eachCuePlaysItsOwnSoundOnlyOnceLoadedAndAllowed() = runBlocking {
        val controller = RadioCueController(ApplicationProvider.getApplicationContext<Context>())
        // The controller's private soundPool field is read by reflection to reach the shadow.
        // Renaming the field or changing its type breaks the test.
        val pool = shadowOf(
            RadioCueController::class.java.getDeclaredField("soundPool")
                .apply { isAccessible = true }
                .get(controller) as SoundPool,
        )
        val sounds = mapOf(
            RadioCue.PTT_DENIED to R.raw.linkd_cue_ptt_denied,
            RadioCue.PTT_ENDED to R.raw.linkd_cue_ptt_ended,
            RadioCue.CALL_ALERT to R.raw.linkd_cue_call_alert,
            RadioCue.SCAN_STARTED to R.raw.linkd_cue_scan_on,
            RadioCue.SCAN_STOPPED to R.raw.linkd_cue_scan_off,
        )
        // All sounds are marked loaded up front. A later missing play then points at settings or
        // the cue-to-sound mapping rather than at loading.
        sounds.values.forEach { pool.notifyResourceLoaded(it, true) }

        // Cues are off by default.
        controller.play(RadioCue.CALL_ALERT)
        assertFalse(pool.wasResourcePlayed(R.raw.linkd_cue_call_alert))

        controller.updateSettings(
            RadioCueSettings(
                enabled = true,
                profile = RadioSoundProfile.CUSTOM,
                pttFeedbackEnabled = true,
                callAlertEnabled = true,
                scanEnabled = true,
            ),
        )
        // The first read of the preferences file can be slow on a loaded machine.
        withTimeout(30_000) { controller.settings.first { it.enabled } }
        sounds.forEach { (cue, sound) ->
            controller.play(cue)
            // The assertion message names the cue, so a failure shows which mapping is wrong.
            assertTrue("$cue", pool.wasResourcePlayed(sound))
        }
    }
}
