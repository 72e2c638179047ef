/*
 * Pairs a physical control with its input edge and the event time in milliseconds.
 */
package com.selsatia.dmr.radio.api

data class PhysicalInputEvent(
    val control: PhysicalControl,
    val edge: PhysicalInputEdge,
    val eventTimeMs: Long,
)
