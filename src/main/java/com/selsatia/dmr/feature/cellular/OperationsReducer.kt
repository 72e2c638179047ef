/*
 * Pure state transition for the emergency operations card: each intent yields a new state, and
 * intents that do not fit the current lifecycle return the state unchanged. A server receipt takes
 * the lifecycle from the incident itself and moves that incident to the end of the list.
 */
package com.selsatia.dmr.feature.cellular

/**
 * Local hold flow: begin (when activation is allowed), confirm the destination, hold, release to
 * send. Server receipts replace the incident by id.
 */
fun reduceOperations(state: OperationsUiState, intent: OperationsIntent): OperationsUiState = when (intent) {
    // A successful begin also clears any earlier error.
    OperationsIntent.BeginHold ->
        if (state.canActivate) state.copy(lifecycle = OperationsLifecycle.CONFIRMING_DESTINATION, error = null) else state
    OperationsIntent.ConfirmHold ->
        if (state.lifecycle == OperationsLifecycle.CONFIRMING_DESTINATION) {
            state.copy(lifecycle = OperationsLifecycle.HOLDING)
        } else {
            state
        }
    // Only a hold in progress can be released into SENDING.
    OperationsIntent.ReleaseHold ->
        if (state.lifecycle == OperationsLifecycle.HOLDING) state.copy(lifecycle = OperationsLifecycle.SENDING) else state
    // Cancelling is allowed only before sending starts.
    OperationsIntent.Cancel ->
        if (state.lifecycle == OperationsLifecycle.CONFIRMING_DESTINATION || state.lifecycle == OperationsLifecycle.HOLDING) {
            state.copy(lifecycle = OperationsLifecycle.CANCELLED)
        } else {
            state
        }
    is OperationsIntent.SelectDestination ->
        if (state.lifecycle != OperationsLifecycle.HOLDING && state.destinations.any { it.id == intent.id }) {
            // The destination stays fixed while holding, and ids not in destinations are ignored.
            state.copy(selectedDestinationId = intent.id)
        } else {
            state
        }
    is OperationsIntent.SelectPriority -> state.copy(priority = intent.priority)
    is OperationsIntent.ServerReceipt -> state.copy(
        lifecycle = intent.incident.lifecycle,
        activeIncident = intent.incident,
        incidents = state.incidents.filterNot { it.id == intent.incident.id } + intent.incident,
    )
    is OperationsIntent.Failure -> state.copy(lifecycle = OperationsLifecycle.FAILED, error = intent.message)
}
