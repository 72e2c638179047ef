/*
 * Result of the live voice core gate: readiness flag, status code and the unmet requirements.
 */
package com.selsatia.dmr.engine.cellular

data class CellularLiveVoiceCoreGateStatus(
    val readyForLiveAdapterIntegration: Boolean,
    val code: String,
    val unmetRequirements: Set<CellularLiveVoiceCoreRequirement>
)
