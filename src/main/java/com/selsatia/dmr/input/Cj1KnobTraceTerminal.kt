/*
 * Final outcomes of a knob request; each label names the instant emitted just before that
 * request's span is closed.
 */
package com.selsatia.dmr.input

enum class Cj1KnobTraceTerminal(
    val label: String,
) {
    RADIO_STATE_CONFIRMED("RadioState confirmed"),
    QUEUE_REJECTED("FIFO rejected"),
    TARGET_UNAVAILABLE("target unavailable"),
    INVALIDATED("request invalidated"),
    PROGRAMMING_FAILED("programming failed"),
    PROGRAMMING_CANCELLED("programming cancelled"),
    SUPERSEDED("request superseded"),
}
