/*
 * Turns each pointer press into one pressed callback and one released callback, reading readiness
 * and both callbacks through State.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Pointer-input handler for push-to-talk: press to start transmit, release
 * to stop. Consumes all pointer changes while the pointer is held.
 */
internal fun cellularPttGestureHandler(
    currentPttReady: State<Boolean>,
    currentOnPttPressed: State<() -> Unit>,
    currentOnPttReleased: State<() -> Unit>,
): PointerInputEventHandler = {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // If not ready, the down is left unconsumed and neither callback fires.
        if (!currentPttReady.value) return@awaitEachGesture
        down.consume()
        currentOnPttPressed.value()
        try {
            var event = awaitPointerEvent(PointerEventPass.Main)
            // The hold lasts while any pointer is pressed, so lifting one of two fingers does not
            // end it.
            while (event.changes.any { change -> change.pressed }) {
                event.changes.forEach { change -> change.consume() }
                event = awaitPointerEvent(PointerEventPass.Main)
            }
            event.changes.forEach { change -> change.consume() }
        } finally {
            // Runs in finally so the released callback fires even if the gesture is cancelled
            // mid-hold.
            currentOnPttReleased.value()
        }
    }
}
