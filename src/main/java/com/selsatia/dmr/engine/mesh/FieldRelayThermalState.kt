package com.selsatia.dmr.engine.mesh

/**
 * Thermal state used by field relay policy.
 */
enum class FieldRelayThermalState {
    SAFE,
    WARM,
    HOT,
    CRITICAL,
    /**
     * UNKNOWN is its own value, so it never equals SAFE.
     */
    UNKNOWN,
}
