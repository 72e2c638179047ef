/*
 * Collapses repeated hold-key events into one onPress and one onRelease; handle returns true when
 * it consumes the event, and release or cancel end a hold only if one is active.
 */
package com.selsatia.dmr.feature.radio

class AccessiblePttHoldRouter(
    private val onPress: () -> Unit,
    private val onRelease: () -> Unit
) {
    private var held = false

    fun handle(
        recognizedHoldKey: Boolean,
        pressed: Boolean,
        enabled: Boolean
    ): Boolean {
        if (!recognizedHoldKey) return false
        if (pressed) {
            // A disabled press returns false and leaves any existing hold in place.
            if (!enabled) return false
            if (!held) {
                held = true
                onPress()
            }
            return true
        }
        return release()
    }

    fun release(): Boolean {
        if (!held) return false
        held = false
        onRelease()
        return true
    }

    fun cancel() {
        release()
    }
}
