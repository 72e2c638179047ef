/*
 * Tracks knob requests from firmware timer receipt to a terminal outcome, emitting one async trace
 * span per request with instant markers inside it. firmwareTimerReceived registers a request and
 * opens its span; the mark-based methods add markers only while the request is registered; finish
 * or finishAll emit a terminal instant and close the span. Every map change and its sink calls
 * happen under one lock, so a marker cannot be emitted after its request has been finished.
 */
package com.selsatia.dmr.input

/** Serializes trace emission so request completion cannot race with teardown. */
class Cj1KnobTraceLifecycle(
    private val sink: Cj1KnobTraceSink,
) {
    private val lock = Any()
    /**
     * Insertion-ordered, so finishAll closes spans in the order requests registered.
     */
    private val activeRequests = linkedMapOf<Long, Cj1KnobTraceRequest>()

    fun rawInputObserved(direction: Cj1TopKnobDirection) {
        // Raw input has no request, so it is a lone instant outside any span and takes no lock.
        if (!sink.isEnabled()) return
        sink.instant(Cj1KnobTraceNames.rawInputName(direction))
    }

    fun firmwareTimerReceived(request: Cj1KnobTraceRequest): Boolean {
        // A disabled sink registers nothing, so later markers and finish calls for this ID return
        // false.
        if (!sink.isEnabled()) return false
        synchronized(lock) {
            if (activeRequests.containsKey(request.requestId)) return false
            activeRequests[request.requestId] = request
            sink.beginAsync(Cj1KnobTraceNames.requestName(request), request.cookie)
            sink.instant(Cj1KnobTraceNames.markerName(Cj1KnobTraceMarker.FIRMWARE_TIMER_RECEIPT, request))
            return true
        }
    }

    fun fifoReceived(requestId: Long): Boolean = mark(requestId, Cj1KnobTraceMarker.FIFO_RECEIVE)

    fun targetResolved(requestId: Long): Boolean = mark(requestId, Cj1KnobTraceMarker.TARGET_RESOLVED)

    fun selectChannelStarted(requestId: Long): Boolean =
        mark(requestId, Cj1KnobTraceMarker.SELECT_CHANNEL_START)

    fun selectChannelEnded(requestId: Long): Boolean =
        mark(requestId, Cj1KnobTraceMarker.SELECT_CHANNEL_END)

    fun programmingSucceeded(requestId: Long): Boolean =
        mark(requestId, Cj1KnobTraceMarker.PROGRAMMING_SUCCEEDED)

    fun radioStateConfirmed(requestId: Long): Boolean =
        finish(requestId, Cj1KnobTraceTerminal.RADIO_STATE_CONFIRMED)

    fun finish(requestId: Long, terminal: Cj1KnobTraceTerminal): Boolean {
        synchronized(lock) {
            val request = activeRequests.remove(requestId) ?: return false
            sink.instant(Cj1KnobTraceNames.terminalName(terminal, request))
            sink.endAsync(Cj1KnobTraceNames.requestName(request), request.cookie)
            return true
        }
    }

    fun finishAll(terminal: Cj1KnobTraceTerminal) {
        synchronized(lock) {
            val requests = activeRequests.values.toList()
            activeRequests.clear()
            requests.forEach { request ->
                sink.instant(Cj1KnobTraceNames.terminalName(terminal, request))
                sink.endAsync(Cj1KnobTraceNames.requestName(request), request.cookie)
            }
        }
    }

    private fun mark(requestId: Long, marker: Cj1KnobTraceMarker): Boolean {
        synchronized(lock) {
            val request = activeRequests[requestId] ?: return false
            sink.instant(Cj1KnobTraceNames.markerName(marker, request))
            return true
        }
    }
}
