package com.selsatia.dmr.input

/** A firmware wheel step queued together with its generation and request id. */
data class Cj1QueuedKnobStep(
    val direction: Cj1TopKnobDirection,
    val generation: Long,
    val requestId: Long = 0L,
)
