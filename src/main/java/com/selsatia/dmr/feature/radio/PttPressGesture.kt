/*
 * Runs one push-to-talk press: it sets the in-flight flag, gives a haptic tick and calls the
 * current press callback, then waits for release.
 */
package com.selsatia.dmr.feature.radio

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal suspend fun PressGestureScope.onPttPress(
    enabled: Boolean,
    haptics: HapticFeedback,
    pttRequestInFlight: MutableState<Boolean>,
    currentOnPressed: State<() -> Unit>,
    currentOnReleased: State<() -> Unit>,
) {
    // A disabled control returns here, so neither callback fires.
    if (!enabled) return
    pttRequestInFlight.value = true
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    currentOnPressed.value.invoke()
    try {
        tryAwaitRelease()
    } finally {
        pttRequestInFlight.value = false
        currentOnReleased.value.invoke()
        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
}
