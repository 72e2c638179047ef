/*
 * Gate snapshot pairing a state with a code and message; unmet requirements default to empty and
 * execution mode defaults to PRODUCTION.
 */
package com.selsatia.dmr.engine.cellular

data class CellularFeatureGateStatus(
    val state: CellularGateState,
    val code: String,
    val message: String,
    val unmetRequirements: Set<CellularGateRequirement> = emptySet(),
    val configurationId: String? = null,
    val executionMode: CellularExecutionModeV1 = CellularExecutionModeV1.PRODUCTION,
)
