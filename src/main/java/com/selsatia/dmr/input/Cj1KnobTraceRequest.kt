package com.selsatia.dmr.input

/**
 * Trace data for one knob request. The request ID must be positive.
 */
data class Cj1KnobTraceRequest(
    val requestId: Long,
    val direction: Cj1TopKnobDirection,
) {
    /**
     * IDs must be positive.
     */
    init {
        require(requestId > 0) { "CJ-1 knob trace IDs must be positive." }
    }

    val cookie: Int get() = Cj1KnobTraceNames.cookieFor(requestId)
}
