/*
 * Turns key-down and key-up events from a recognized hold key into one onPress and one onRelease
 * call, using the held flag so repeated key-downs while held trigger nothing more. handle returns
 * whether the event was consumed; a disabled press is not consumed.
 */
package com.selsatia.dmr.feature.cellular

internal class AccessibleCellularPttHoldRouter(
    private val onPress: () -> Unit,
    private val onRelease: () -> Unit,
) {
    private var held = false

    fun handle(
        recognizedHoldKey: Boolean,
        pressed: Boolean,
        enabled: Boolean,
    ): Boolean {
        return when {
            !recognizedHoldKey -> false
            pressed -> {
                if (!enabled) {
                    false
                } else {
                    if (!held) {
                        held = true
                        onPress()
                    }
                    true
                }
            }
            else -> release()
        }
    }

    fun release(): Boolean {
        // A key-up or cancel without an active hold returns false and skips onRelease, so release
        // never fires twice.
        if (!held) return false
        held = false
        onRelease()
        return true
    }

    fun cancel() {
        release()
    }
}
