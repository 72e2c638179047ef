/*
 * Turns a press-and-hold into one intent per gesture while the state is HOLDING: releasing every
 * pointer after at least 1.5 s sends ReleaseHold, and a shorter hold or one still pressed at 10 s
 * sends Cancel.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private const val HOLD_MAX_MS = 10_000L
private const val HOLD_MIN_MS = 1_500L

class HoldGestureHandler(
    private val state: OperationsUiState,
    private val onIntent: (OperationsIntent) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The lifecycle is read once when this block starts, so outside HOLDING no gestures are
        // watched.
        if (state.lifecycle != OperationsLifecycle.HOLDING) return
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            down.consume()
            var elapsedHold = 0L
            // Tracks the hold until every pointer is released; null when the timeout elapses first.
            val completed = withTimeoutOrNull(HOLD_MAX_MS) {
                do {
                    val event = awaitPointerEvent(PointerEventPass.Main)
                    val change = event.changes.firstOrNull()
                    // Measured from the first change's uptime, so a release at down+2000 ms gives
                    // 2000.
                    elapsedHold = (change?.uptimeMillis ?: down.uptimeMillis) - down.uptimeMillis
                    event.changes.forEach { it.consume() }
                } while (!event.changes.all { !it.pressed })
                true
            } == true
            // A 1200 ms release still sends Cancel, and a timeout yields null, which makes
            // completed false.
            if (completed && elapsedHold >= HOLD_MIN_MS) onIntent(OperationsIntent.ReleaseHold) else onIntent(OperationsIntent.Cancel)
        }
    }
}
