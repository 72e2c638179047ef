/*
 * Sealed set of intents, so a when over them can be exhaustive; four carry no data and four carry
 * a payload.
 */
package com.selsatia.dmr.feature.cellular

public sealed interface OperationsIntent {
    public data object BeginHold : OperationsIntent
    public data object ConfirmHold : OperationsIntent
    public data object ReleaseHold : OperationsIntent
    public data object Cancel : OperationsIntent
    public data class SelectDestination(val id: String) : OperationsIntent
    public data class SelectPriority(val priority: OperationsPriority) : OperationsIntent
    /**
     * Carries a whole OperationsIncident, not just its id.
     */
    public data class ServerReceipt(val incident: OperationsIncident) : OperationsIntent
    public data class Failure(val message: String) : OperationsIntent
}
