package com.selsatia.dmr.ptt

import kotlinx.coroutines.flow.StateFlow

/**
 * Forwards physical PTT state to press and release callbacks. A release is
 * signalled when collection starts and again when it ends. If the control is
 * already held when collection starts, presses are ignored until a released
 * sample has been observed, so a held control is never picked up mid-press.
 */
class PhysicalPttServiceRouter(
    private val onPress: () -> Unit,
    private val onRelease: () -> Unit,
) {
    suspend fun collect(source: StateFlow<Boolean>) {
        // True when the control is already released at start; otherwise presses wait for a
        // released sample.
        var releaseObserved = !source.value
        onRelease()
        try {
            source.collect { pressed ->
                when {
                    // Still held since collection began: ignore this press.
                    !releaseObserved && pressed -> Unit
                    !releaseObserved -> {
                        releaseObserved = true
                        onRelease()
                    }
                    pressed -> onPress()
                    else -> onRelease()
                }
            }
        } finally {
            // Also runs on cancellation or failure, so a press never outlives collection.
            onRelease()
        }
    }
}
