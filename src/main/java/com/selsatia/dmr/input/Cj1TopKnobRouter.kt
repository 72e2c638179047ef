package com.selsatia.dmr.input

import android.view.KeyEvent
import com.selsatia.dmr.ptt.PhysicalKeyEdge
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Turns CJ1 wheel firmware timer values into steps.
 *
 * Native wheel key events are consumed and reported as raw observations only;
 * they never produce a step.
 */
class Cj1TopKnobRouter(
    private val isCj1Uv: () -> Boolean,
    private val isExpectedInputDevice: (String) -> Boolean = ::isCj1TopKnobInputDevice,
    private val fieldAccepted: () -> Boolean,
    private val onStep: (Cj1TopKnobDirection) -> Unit,
    private val onUnavailable: () -> Unit,
    private val onRawInputObserved: (Cj1TopKnobDirection) -> Unit = {},
) {
    // Set by the first rejected step and never reset, so onUnavailable fires at most once for this
    // router.
    private val unavailableReported = AtomicBoolean(false)

    /** Consumes wheel key events from the expected input device without stepping. */
    fun handle(
        keyCode: Int,
        edge: PhysicalKeyEdge,
        inputDeviceName: String = CJ1_TOP_KNOB_INPUT_DEVICE_NAME,
        repeatCount: Int = 0,
        downTimeMillis: Long? = null,
    ): Boolean {
        val direction = directionForKey(keyCode) ?: return false
        // Returning false leaves keys from other devices, or on non-CJ1 hardware, to normal
        // handling.
        if (!isCj1Uv() || !isExpectedInputDevice(inputDeviceName)) return false
        // Only the first press of a key is reported; repeats and releases are swallowed.
        if (edge == PhysicalKeyEdge.DOWN && repeatCount == 0) onRawInputObserved(direction)
        // True consumes every matching event, including releases and repeats, so none reaches
        // other handlers.
        return true
    }

    /** Routes only the firmware timer that identifies this wheel's directions. */
    fun handleFirmwareTimer(timer: Int): Boolean {
        if (!isCj1Uv()) return false
        // Only exactly 1 or -1 produces a step; a value such as 0 or 2 does not.
        val direction = when (timer) {
            1 -> Cj1TopKnobDirection.NEXT
            -1 -> Cj1TopKnobDirection.PREVIOUS
            // Any other timer value is consumed without producing a step.
            else -> return true
        }

        // A step arriving while the field is not accepted is consumed and dropped, not queued for
        // later.
        if (!fieldAccepted()) {
            if (unavailableReported.compareAndSet(false, true)) onUnavailable()
            return true
        }
        onStep(direction)
        return true
    }

    fun release() = Unit

    companion object {
        /**
         * The wheel's native events arrive as F10 and F12; any other key code is not a wheel key.
         */
        fun directionForKey(keyCode: Int): Cj1TopKnobDirection? = when (keyCode) {
            KeyEvent.KEYCODE_F10 -> Cj1TopKnobDirection.NEXT
            KeyEvent.KEYCODE_F12 -> Cj1TopKnobDirection.PREVIOUS
            else -> null
        }
    }
}
