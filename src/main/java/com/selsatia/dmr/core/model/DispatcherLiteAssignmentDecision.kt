package com.selsatia.dmr.core.model

/** Whether a dispatcher may assign a unit to an incident, and the reason code when not. */
sealed interface DispatcherLiteAssignmentDecision {
    data object Allowed : DispatcherLiteAssignmentDecision

    data class Denied(val reasonCode: String) : DispatcherLiteAssignmentDecision
}
