package com.selsatia.dmr.feature.cellular

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class CellularPttKeyHandler(
    private val router: AccessibleCellularPttHoldRouter,
    private val pttReady: Boolean,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = event.handle()

    private fun KeyEvent.handle(): Boolean {
        // Enter, keypad Enter, D-pad center and Space all act as the PTT key.
        val activation = key == Key.Enter ||
            key == Key.NumPadEnter ||
            key == Key.DirectionCenter ||
            key == Key.Spacebar
        return when (type) {
            // Every key, not just activation keys, reaches the router on down and up, with the
            // flag set accordingly; the router's result decides whether the event is consumed.
            KeyEventType.KeyDown -> router.handle(activation, true, pttReady)
            KeyEventType.KeyUp -> router.handle(activation, false, pttReady)
            else -> false
        }
    }
}
