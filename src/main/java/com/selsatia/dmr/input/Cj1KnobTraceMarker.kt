/*
 * Labels for the in-progress steps of one knob request, inserted into marker trace names.
 */
package com.selsatia.dmr.input

enum class Cj1KnobTraceMarker(
    val label: String,
) {
    FIRMWARE_TIMER_RECEIPT("firmware TIMER receipt"),
    FIFO_RECEIVE("FIFO receive"),
    TARGET_RESOLVED("target resolved"),
    SELECT_CHANNEL_START("selectChannel start"),
    SELECT_CHANNEL_END("selectChannel end"),
    PROGRAMMING_SUCCEEDED("programming success"),
}
