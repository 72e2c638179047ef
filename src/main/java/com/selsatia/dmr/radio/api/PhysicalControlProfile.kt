/*
 * Configures gesture timings and per-control bindings for the router, checking at construction
 * that timings are in range and that PTT is never bound. Controls with no entry still track
 * gestures but produce no actions.
 */
package com.selsatia.dmr.radio.api

data class PhysicalControlProfile(
    val bindings: Map<PhysicalControl, PhysicalControlBinding>,
    val debounceMs: Long = 40L,
    val doublePressWindowMs: Long = 300L,
    val longHoldMs: Long = 700L
) {
    init {
        require(debounceMs in 0..1000)
        require(doublePressWindowMs in 1..2000)
        // Long hold must outlast the double-press window, so a click cannot be both at once; the
        // defaults give 700 > 300 ms.
        require(longHoldMs > doublePressWindowMs)
        require(!bindings.containsKey(PhysicalControl.PTT)) { "PTT mapping is fixed for safety" }
    }

    companion object {
        /**
         * Binds only the two side controls; every other non-PTT control emits nothing.
         */
        val CJ1_DEFAULT: PhysicalControlProfile = PhysicalControlProfile(
            bindings = mapOf(
                PhysicalControl.SIDE_ONE to PhysicalControlBinding(
                    singlePress = PhysicalControlAction.CHANNEL_UP,
                    doublePress = PhysicalControlAction.TOGGLE_SCAN,
                    longHold = PhysicalControlAction.OPEN_DISPATCHER
                ),
                PhysicalControl.SIDE_TWO to PhysicalControlBinding(
                    singlePress = PhysicalControlAction.CHANNEL_DOWN,
                    doublePress = PhysicalControlAction.TOGGLE_MONITOR,
                    longHold = PhysicalControlAction.EMERGENCY_HOLD
                )
            )
        )
    }
}
