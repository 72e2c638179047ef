package com.selsatia.dmr.radio.cj1

import kotlinx.coroutines.flow.StateFlow

/** Transport metadata exposed for diagnostic summaries. */
interface Cj1TransportMetadata {
    /**
     * StateFlows give readers the current value at once, without waiting for a change.
     */
    val transportPath: StateFlow<String?>
    val configuredBaudRate: StateFlow<Int?>
}
