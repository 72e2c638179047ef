/*
 * Decides on each health check whether the active relay is fine, whether to keep counting
 * failures, or whether to recover between calls. The caller stores the returned
 * consecutiveUnavailableChecks and passes it back as the prior count on the next check, so
 * confirmation spans several checks. Relay qualification, backup choice and the materially-better
 * test come from CellularRelaySelectionPolicyV1.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelaySelectionPolicyV1

fun decideCellularRelayRecoveryV1(
    snapshot: CellularRelayHealthSnapshotV1,
    priorConsecutiveUnavailableChecks: Int,
    requiredConsecutiveUnavailableChecks: Int = 2,
): CellularRelayRecoveryDecisionV1 {
    require(priorConsecutiveUnavailableChecks >= 0 && requiredConsecutiveUnavailableChecks in 1..8) {
        "CELLULAR_RELAY_RECOVERY_POLICY_INVALID"
    }
    // single cannot throw here, because the snapshot constructor guarantees exactly one
    // measurement with the active id.
    val active = snapshot.measurements.single { measurement -> measurement.relayId == snapshot.activeRelayId }
    val activeHealthy = CellularRelaySelectionPolicyV1.isQualified(active)
    val selectable = snapshot.measurements.filterNot { measurement -> measurement.relayId == snapshot.activeRelayId }
    val bestBackup = CellularRelaySelectionPolicyV1.bestQualified(selectable)
    val qualityFailoverAvailable = activeHealthy &&
        bestBackup != null &&
        CellularRelaySelectionPolicyV1.materiallyBetter(active, bestBackup)
    // A healthy active relay with no materially better backup resets the counter to zero.
    if (activeHealthy && !qualityFailoverAvailable) {
        return CellularRelayRecoveryDecisionV1(
            action = CellularRelayRecoveryActionV1.HEALTHY,
            consecutiveUnavailableChecks = 0,
            diagnosticCode = "CELLULAR_RELAY_HEALTHY",
        )
    }
    // Recovery only after the required number of consecutive failed checks.
    val newCount = (priorConsecutiveUnavailableChecks + 1).coerceAtMost(requiredConsecutiveUnavailableChecks)
    // With the default of 2, prior 0 gives 1 and waits, and prior 1 gives 2 and recovers. The cap
    // keeps a larger prior count at 2.
    if (newCount < requiredConsecutiveUnavailableChecks) {
        return CellularRelayRecoveryDecisionV1(
            action = CellularRelayRecoveryActionV1.WAIT_FOR_CONFIRMATION,
            consecutiveUnavailableChecks = newCount,
            diagnosticCode = if (qualityFailoverAvailable) {
                "CELLULAR_RELAY_BETTER_BACKUP_CONFIRMING"
            } else {
                "CELLULAR_RELAY_ACTIVE_UNHEALTHY_CONFIRMING"
            },
        )
    }
    return CellularRelayRecoveryDecisionV1(
        action = CellularRelayRecoveryActionV1.RECOVER_BETWEEN_CALLS,
        consecutiveUnavailableChecks = newCount,
        diagnosticCode = when {
            qualityFailoverAvailable -> "CELLULAR_RELAY_QUALITY_FAILOVER_REQUIRED"
            bestBackup != null -> "CELLULAR_RELAY_FAILOVER_REQUIRED"
            else -> "CELLULAR_RELAY_RECOVERY_REQUIRED_NO_BACKUP_OBSERVED"
        },
    )
}
