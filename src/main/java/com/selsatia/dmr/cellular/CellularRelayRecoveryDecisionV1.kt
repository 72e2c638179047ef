/*
 * Carries a recovery action, the updated failure counter and a diagnostic code.
 */
package com.selsatia.dmr.cellular

data class CellularRelayRecoveryDecisionV1(
    val action: CellularRelayRecoveryActionV1,
    val consecutiveUnavailableChecks: Int,
    val diagnosticCode: String,
)
