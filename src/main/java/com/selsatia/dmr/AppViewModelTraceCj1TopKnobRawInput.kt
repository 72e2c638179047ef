package com.selsatia.dmr

import com.selsatia.dmr.input.Cj1KnobTraceLifecycle
import com.selsatia.dmr.input.Cj1TopKnobDirection

/** Forwards each raw top-knob direction to the trace lifecycle. */
internal class AppViewModelTraceCj1TopKnobRawInput(
    private val lifecycle: Cj1KnobTraceLifecycle,
) : (Cj1TopKnobDirection) -> Unit {
    /**
     * No filtering or debouncing here; every direction reaches the lifecycle unchanged.
     */
    override fun invoke(direction: Cj1TopKnobDirection) {
        lifecycle.rawInputObserved(direction)
    }
}
