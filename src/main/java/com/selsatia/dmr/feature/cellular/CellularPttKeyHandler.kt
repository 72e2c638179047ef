package com.selsatia.dmr.feature.cellular

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Single hardware-key dispatcher for the cellular PTT button.
 *
 * Select keys are routed to the hold router on key down and key up; other
 * event types are not handled.
 */
internal class CellularPttKeyHandler(
    private val accessibleHoldRouter: AccessibleCellularPttHoldRouter,
    private val pttReady: Boolean,
) : (KeyEvent) -> Boolean {
    /**
     * Non-select keys still reach the router with isSelectKey false, so it decides whether to
     * consume them. pttReady is fixed when the handler is built, so the handler must be recreated
     * when readiness changes.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val isSelectKey = event.key == Key.Enter ||
            event.key == Key.NumPadEnter ||
            event.key == Key.DirectionCenter ||
            event.key == Key.Spacebar
        return if (event.type == KeyEventType.KeyDown) {
            accessibleHoldRouter.handle(
                recognizedHoldKey = isSelectKey,
                pressed = true,
                enabled = pttReady,
            )
        } else if (event.type == KeyEventType.KeyUp) {
            accessibleHoldRouter.handle(
                recognizedHoldKey = isSelectKey,
                pressed = false,
                enabled = pttReady,
            )
        } else {
            // Other event types return false so they pass on to other handlers.
            false
        }
    }
}
