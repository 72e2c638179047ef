package com.selsatia.dmr.engine.hybrid

/** Requirements that explain why automatic mode is unavailable. */
enum class HybridAutomaticGateRequirement {
    /**
     * AUTOMATIC_CONFIGURATION appears alone; the others can be reported together.
     */
    AUTOMATIC_CONFIGURATION,
    CONFIGURATION_ID,
    QUALITY_SOURCE,
    MEASUREMENT_AGE_POLICY,
    ADD_ON_TRANSPORT
}
