/*
 * Holds a gate state with its code and message, any unmet requirements and an optional
 * configuration id.
 */
package com.selsatia.dmr.engine.hybrid

data class HybridAutomaticGateStatus(
    val state: HybridAutomaticGateState,
    val code: String,
    val message: String,
    val unmetRequirements: Set<HybridAutomaticGateRequirement> = emptySet(),
    val configurationId: String? = null,
)
