/*
 * Builds each knob trace string from one prefix; request-related names end with ID and direction,
 * tying markers and terminals to their span.
 */
package com.selsatia.dmr.input

/** Trace names for knob requests, markers and terminals, so span identity stays consistent. */
object Cj1KnobTraceNames {
    private const val PREFIX = "CJ1 knob"

    fun requestName(request: Cj1KnobTraceRequest): String =
        "$PREFIX request id=${request.requestId} dir=${request.direction.name}"

    fun markerName(marker: Cj1KnobTraceMarker, request: Cj1KnobTraceRequest): String =
        "$PREFIX ${marker.label} id=${request.requestId} dir=${request.direction.name}"

    fun terminalName(
        terminal: Cj1KnobTraceTerminal,
        request: Cj1KnobTraceRequest,
    ): String = "$PREFIX ${terminal.label} id=${request.requestId} dir=${request.direction.name}"

    fun rawInputName(direction: Cj1TopKnobDirection): String =
        "$PREFIX raw input observed unpaired dir=${direction.name}"

    /**
     * Truncates the ID to its low 32 bits, so IDs that differ by a multiple of 2^32 share a
     * cookie.
     */
    fun cookieFor(requestId: Long): Int = requestId.toInt()
}
