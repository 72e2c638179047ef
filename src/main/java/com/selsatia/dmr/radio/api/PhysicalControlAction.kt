/*
 * Lists the actions a non-PTT control can be bound to trigger.
 */
package com.selsatia.dmr.radio.api

enum class PhysicalControlAction {
    CHANNEL_UP,
    CHANNEL_DOWN,
    TOGGLE_SCAN,
    TOGGLE_MONITOR,
    OPEN_DISPATCHER,
    EMERGENCY_HOLD
}
