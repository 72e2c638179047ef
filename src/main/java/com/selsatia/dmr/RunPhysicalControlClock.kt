/*
 * Waits for a scheduled uptime deadline, advances the programmable physical-control adapter to it
 * using the current button settings, and runs each radio action it returns. If advancing throws,
 * the controls are reset, a message is emitted, and no actions run.
 */
package com.selsatia.dmr

import android.os.SystemClock
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun AppViewModel.runPhysicalControlClock(dueAtMs: Long) {
    try {
        // A deadline already past gives a zero wait, so the adapter advances at once.
        delay((dueAtMs - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        val impulses = runCatching {
            // Passes the later of deadline and now, since delay can resume late.
            programmablePhysicalControlAdapter.advanceTime(
                max(dueAtMs, SystemClock.uptimeMillis()),
                programmableButtonSettings.value,
            )
        }.getOrElse { error ->
            resetProgrammablePhysicalControls()
            mutableMessages.tryEmit("Physical control input was reset: ${safeMessage(error)}")
            emptyList()
        }
        for (action in impulses) {
            runProgrammableRadioAction(action)
        }
    } finally {
        // Runs even on cancellation, dropping this job from the tracked clock jobs.
        coroutineContext[Job]?.let(programmablePhysicalControlClockJobs::remove)
    }
}
