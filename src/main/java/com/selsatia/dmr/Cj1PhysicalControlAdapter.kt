/*
 * Turns presses of two side keys into programmable radio actions. Key edges go into a
 * PhysicalControlRouter built from the active profile's timing and its fixed bindings. The
 * router's commands, from both onKeyEvent and advanceTime, are mapped through the caller's
 * ProgrammableButtonSettings. reconfigure replaces the router. All router-touching methods are
 * @Synchronized on the adapter instance.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.Cj1PhysicalProfile
import com.selsatia.dmr.core.model.ProgrammableButtonSettings
import com.selsatia.dmr.core.model.ProgrammableRadioAction
import com.selsatia.dmr.radio.api.PhysicalControl
import com.selsatia.dmr.radio.api.PhysicalControlAction
import com.selsatia.dmr.radio.api.PhysicalControlBinding
import com.selsatia.dmr.radio.api.PhysicalControlCommand
import com.selsatia.dmr.radio.api.PhysicalControlProfile
import com.selsatia.dmr.radio.api.PhysicalControlRouter
import com.selsatia.dmr.radio.api.PhysicalInputEdge
import com.selsatia.dmr.radio.api.PhysicalInputEvent

internal class Cj1PhysicalControlAdapter(
    initialProfile: Cj1PhysicalProfile = Cj1PhysicalProfile.STANDARD
) {
    private var activeProfile = initialProfile
    /**
     * Replaced as a whole by reconfigure rather than mutated, so it always matches activeProfile.
     */
    private var router = PhysicalControlRouter(initialProfile.toRouterProfile())

    @Synchronized
    fun reconfigure(profile: Cj1PhysicalProfile): Boolean {
        // Reapplying the current profile keeps the existing router and its in-progress gesture
        // state, and reports false.
        if (profile == activeProfile) return false
        router.reset()
        activeProfile = profile
        router = PhysicalControlRouter(profile.toRouterProfile())
        return true
    }

    @Synchronized
    fun timing(): Cj1PhysicalControlTiming = activeProfile.controlTiming()

    @Synchronized
    fun onKeyEvent(
        keyCode: Int,
        pressed: Boolean,
        repeatCount: Int,
        eventTimeMs: Long,
        settings: ProgrammableButtonSettings
    ): List<ProgrammableRadioAction> {
        // Key codes other than 132 and 133 map to null and yield no actions.
        val control = keyCode.toPhysicalControl() ?: return emptyList()
        // Auto-repeat events are ignored; the router tracks holds itself.
        if (repeatCount != 0) return emptyList()
        // The router may return several commands or none for one edge, and each is converted
        // independently.
        return router.onInput(
            PhysicalInputEvent(
                control = control,
                edge = if (pressed) PhysicalInputEdge.DOWN else PhysicalInputEdge.UP,
                eventTimeMs = eventTimeMs
            )
        ).toProgrammableActions(settings)
    }

    /**
     * Lets the router emit commands that depend on elapsed time rather than a new key edge, using
     * the same settings mapping as onKeyEvent.
     */
    @Synchronized
    fun advanceTime(
        nowMs: Long,
        settings: ProgrammableButtonSettings
    ): List<ProgrammableRadioAction> = router.advanceTime(nowMs).toProgrammableActions(settings)

    @Synchronized
    fun reset() {
        router.reset()
    }

    /**
     * Not synchronized because it reads no state. It must list the same codes as
     * toPhysicalControl.
     */
    fun accepts(keyCode: Int): Boolean = keyCode == 132 || keyCode == 133
}

private fun Int.toPhysicalControl(): PhysicalControl? = when (this) {
    132 -> PhysicalControl.SIDE_ONE
    133 -> PhysicalControl.SIDE_TWO
    else -> null
}

/**
 * CUSTOM currently yields exactly the STANDARD values. Each profile raises all three thresholds
 * together, e.g. GLOVE doubles debounce to 80 ms.
 */
private fun Cj1PhysicalProfile.controlTiming(): Cj1PhysicalControlTiming = when (this) {
    Cj1PhysicalProfile.STANDARD -> Cj1PhysicalControlTiming(
        debounceMs = 40L,
        doublePressWindowMs = 300L,
        longHoldMs = 650L
    )
    Cj1PhysicalProfile.GLOVE -> Cj1PhysicalControlTiming(
        debounceMs = 80L,
        doublePressWindowMs = 400L,
        longHoldMs = 900L
    )
    Cj1PhysicalProfile.ACCESSIBILITY -> Cj1PhysicalControlTiming(
        debounceMs = 100L,
        doublePressWindowMs = 500L,
        longHoldMs = 1_200L
    )
    Cj1PhysicalProfile.CUSTOM -> Cj1PhysicalControlTiming(
        debounceMs = 40L,
        doublePressWindowMs = 300L,
        longHoldMs = 650L
    )
}

/**
 * Only timing varies by profile. Every profile gets identical bindings for both side keys.
 */
private fun Cj1PhysicalProfile.toRouterProfile(): PhysicalControlProfile {
    val timing = controlTiming()
    return PhysicalControlProfile(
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
        ),
        debounceMs = timing.debounceMs,
        doublePressWindowMs = timing.doublePressWindowMs,
        longHoldMs = timing.longHoldMs
    )
}

/**
 * PttEdge commands are dropped. The short and long actions come from settings, so a SIDE_ONE
 * single press yields settings.buttonOneShort whatever CHANNEL_UP suggests. Double presses always
 * give SCAN or MONITOR.
 */
private fun List<PhysicalControlCommand>.toProgrammableActions(
    settings: ProgrammableButtonSettings
): List<ProgrammableRadioAction> = mapNotNull { command ->
    when (command) {
        is PhysicalControlCommand.PttEdge -> null
        is PhysicalControlCommand.Invoke -> when (command.action) {
            PhysicalControlAction.CHANNEL_UP -> settings.buttonOneShort
            PhysicalControlAction.CHANNEL_DOWN -> settings.buttonTwoShort
            PhysicalControlAction.TOGGLE_SCAN -> ProgrammableRadioAction.SCAN
            PhysicalControlAction.TOGGLE_MONITOR -> ProgrammableRadioAction.MONITOR
            PhysicalControlAction.OPEN_DISPATCHER -> settings.buttonOneLong
            PhysicalControlAction.EMERGENCY_HOLD -> settings.buttonTwoLong
        }
    }
}
