package com.selsatia.dmr.engine.hybrid

/** Availability state of the automatic selector. */
enum class HybridAutomaticGateState {
    /**
     * UNCONFIGURED means no configuration; UNAVAILABLE means one was given but is invalid.
     */
    UNCONFIGURED,
    READY,
    UNAVAILABLE
}
