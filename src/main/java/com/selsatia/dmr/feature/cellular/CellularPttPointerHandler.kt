/*
 * Turns a press-and-hold on a Compose element into one pressed callback and one matching released
 * callback. Readiness and both callbacks are read through State at each gesture, so new values
 * apply without restarting pointer input.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class CellularPttPointerHandler(
    private val currentPttReady: State<Boolean>,
    private val currentOnPttPressed: State<() -> Unit>,
    private val currentOnPttReleased: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets a press start even when another handler already
            // consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            // When not ready, the down is left unconsumed and neither callback fires.
            if (!currentPttReady.value) return@awaitEachGesture
            down.consume()
            currentOnPttPressed.value()
            var pressed = true
            try {
                // Hold until every pointer has been lifted; release always fires.
                while (pressed) {
                    val event = awaitPointerEvent(PointerEventPass.Main)
                    event.changes.forEach { it.consume() }
                    // With two fingers down, lifting one keeps the hold going.
                    pressed = event.changes.any { it.pressed }
                }
            } finally {
                // Being in finally, release also fires if the gesture is cancelled mid-hold.
                currentOnPttReleased.value()
            }
        }
    }
}
