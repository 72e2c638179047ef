/*
 * Turns timestamped press and release edges into PTT edges and bound actions, detecting single
 * press, double press and long hold for each control. onInput handles each edge, and advanceTime
 * must be called as the clock moves so long holds fire while still held and single presses fire
 * once the double-press window lapses. Both calls require non-decreasing times, tracked in
 * lastClockMs. PTT skips debouncing and gesture detection.
 */
package com.selsatia.dmr.radio.api

class PhysicalControlRouter(
    private val profile: PhysicalControlProfile = PhysicalControlProfile.CJ1_DEFAULT
) {
    /**
     * One state per control, created up front, so lookups by control always find an entry.
     */
    private val states = PhysicalControl.entries.associateWith { ControlState() }.toMutableMap()
    private var lastClockMs = 0L

    @Synchronized
    fun onInput(event: PhysicalInputEvent): List<PhysicalControlCommand> {
        // A reversed time throws before any state changes.
        require(event.eventTimeMs >= lastClockMs) { "PHYSICAL_INPUT_TIME_REVERSED" }
        lastClockMs = event.eventTimeMs
        val state = checkNotNull(states[event.control])
        return when (event.control) {
            PhysicalControl.PTT -> routePtt(state, event)
            else -> routeMapped(state, event)
        }
    }

    @Synchronized
    fun advanceTime(nowMs: Long): List<PhysicalControlCommand> {
        require(nowMs >= lastClockMs) { "PHYSICAL_INPUT_TIME_REVERSED" }
        lastClockMs = nowMs
        val commands = mutableListOf<PhysicalControlCommand>()
        states.forEach { (control, state) ->
            if (control == PhysicalControl.PTT) return@forEach
            val binding = profile.bindings[control]
            val downAt = state.downAtMs
            // Fires a long hold while the control is still held: down at 1000 and
            // advanceTime(1700) with 700 ms emits it once, and the flag blocks repeats.
            if (state.isDown && !state.longHoldEmitted && downAt != null && nowMs - downAt >= profile.longHoldMs) {
                state.longHoldEmitted = true
                // Dropping the pending click means a click followed by a long hold emits no single
                // press.
                state.pendingClickAtMs = null
                binding?.longHold?.let { commands += PhysicalControlCommand.Invoke(it) }
            }
            val pendingClickAt = state.pendingClickAtMs
            // A waiting click fires only after release: with a first click at 1000 and a 300 ms
            // window, advanceTime(1300) emits singlePress.
            if (!state.isDown && pendingClickAt != null &&
                nowMs - pendingClickAt >= profile.doublePressWindowMs
            ) {
                state.pendingClickAtMs = null
                binding?.singlePress?.let { commands += PhysicalControlCommand.Invoke(it) }
            }
        }
        return commands
    }

    @Synchronized
    fun reset(): List<PhysicalControlCommand> {
        // A held PTT yields a release edge so the caller sees the press end; lastClockMs and each
        // lastAcceptedEdgeAtMs survive, because clear leaves debounce timing alone.
        val emergency = if (states.getValue(PhysicalControl.PTT).isDown) {
            listOf(PhysicalControlCommand.PttEdge(false))
        } else emptyList()
        states.values.forEach(ControlState::clear)
        return emergency
    }

    @Synchronized
    fun isPttPressed(): Boolean = states.getValue(PhysicalControl.PTT).isDown

    /**
     * Repeated DOWN or UP edges are dropped, so each PTT press yields exactly one true edge and
     * one false edge.
     */
    private fun routePtt(state: ControlState, event: PhysicalInputEvent): List<PhysicalControlCommand> = when (event.edge) {
        PhysicalInputEdge.DOWN -> {
            if (state.isDown) emptyList() else {
                state.isDown = true
                state.downAtMs = event.eventTimeMs
                state.lastAcceptedEdgeAtMs = event.eventTimeMs
                listOf(PhysicalControlCommand.PttEdge(true))
            }
        }
        PhysicalInputEdge.UP -> {
            if (!state.isDown) emptyList() else {
                state.clear()
                state.lastAcceptedEdgeAtMs = event.eventTimeMs
                listOf(PhysicalControlCommand.PttEdge(false))
            }
        }
    }

    private fun routeMapped(state: ControlState, event: PhysicalInputEvent): List<PhysicalControlCommand> = when (event.edge) {
        PhysicalInputEdge.DOWN -> {
            // A DOWN is dropped while already down or within debounceMs of the last accepted edge:
            // with 40 ms, an UP at 1000 then a DOWN at 1030 is ignored.
            val accepted = !state.isDown && event.eventTimeMs - state.lastAcceptedEdgeAtMs >= profile.debounceMs
            if (!accepted) emptyList() else {
                state.isDown = true
                state.downAtMs = event.eventTimeMs
                state.longHoldEmitted = false
                state.lastAcceptedEdgeAtMs = event.eventTimeMs
                emptyList()
            }
        }
        PhysicalInputEdge.UP -> {
            if (!state.isDown) emptyList() else {
                state.isDown = false
                state.lastAcceptedEdgeAtMs = event.eventTimeMs
                val binding = profile.bindings[event.control]
                // Every accepted DOWN sets downAtMs, so it is non-null while isDown is true.
                val duration = event.eventTimeMs - checkNotNull(state.downAtMs)
                state.downAtMs = null
                // A release at or past longHoldMs counts as a long hold even if advanceTime never
                // ran: down at 0 and up at 800 emits longHold here.
                if (state.longHoldEmitted || duration >= profile.longHoldMs) {
                    val alreadyEmitted = state.longHoldEmitted
                    state.longHoldEmitted = false
                    state.pendingClickAtMs = null
                    // A long hold already fired while the button was down is not repeated on release
                    if (alreadyEmitted) emptyList()
                    else listOfNotNull(binding?.longHold?.let { PhysicalControlCommand.Invoke(it) })
                } else {
                    val pending = state.pendingClickAtMs
                    // The window runs from release to release: a first up at 1000 and a second up
                    // at 1250 (within 300 ms) emit doublePress and consume the pending click.
                    if (pending != null && event.eventTimeMs - pending <= profile.doublePressWindowMs) {
                        state.pendingClickAtMs = null
                        listOfNotNull(binding?.doublePress?.let { PhysicalControlCommand.Invoke(it) })
                    } else {
                        // A first click whose window expired while the button was down fires now.
                        val stale = if (pending != null) binding?.singlePress?.let { PhysicalControlCommand.Invoke(it) } else null
                        // This release becomes the new first click, waiting for a second one or
                        // for advanceTime to expire it.
                        state.pendingClickAtMs = event.eventTimeMs
                        listOfNotNull(stale)
                    }
                }
            }
        }
    }

    /**
     * Mutable gesture state for one control; the router's synchronized methods are its only users.
     */
    private class ControlState {
        var isDown: Boolean = false
        var downAtMs: Long? = null
        var pendingClickAtMs: Long? = null
        var longHoldEmitted: Boolean = false
        // Half of Long.MIN_VALUE so that "now - lastAcceptedEdgeAtMs" cannot overflow
        var lastAcceptedEdgeAtMs: Long = Long.MIN_VALUE / 2

        /**
         * Leaves lastAcceptedEdgeAtMs untouched, so debouncing still measures from the last edge
         * after a reset.
         */
        fun clear() {
            isDown = false
            downAtMs = null
            pendingClickAtMs = null
            longHoldEmitted = false
        }
    }
}
