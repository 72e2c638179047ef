@file:JvmName("Cj1TopKnobRouterKt")

package com.selsatia.dmr.input

/**
 * Compared by exact, case-sensitive string equality.
 */
const val CJ1_TOP_KNOB_INPUT_DEVICE_NAME = "DMR"

/** Intent extra carrying the firmware knob timer value. */
const val EXTRA_CJ1_KNOB_TIMER = "timer"

/** Broadcast action carrying a firmware knob timer value. */
const val ACTION_CJ1_KNOB_TIMER = "dmr.knob.TIMER"

/** Confirms a wheel key actually belongs to the wheel's dedicated input device. */
fun isCj1TopKnobInputDevice(inputDeviceName: String): Boolean {
    return inputDeviceName == CJ1_TOP_KNOB_INPUT_DEVICE_NAME
}
