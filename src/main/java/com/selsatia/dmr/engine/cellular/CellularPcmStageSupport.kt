package com.selsatia.dmr.engine.cellular

/** Adapter statement of support for one PCM stage. */
data class CellularPcmStageSupport(
    val acceptance: CellularAdapterAcceptance,
    val kind: CellularPcmStageKind,
    /** Largest frame, in samples, the adapter may stage. */
    val maximumFrameSamples: Int,
    val memoryOnly: Boolean,
    val payloadLoggingDisabled: Boolean
)
