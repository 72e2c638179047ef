/*
 * Holds one immutable snapshot of operations screen state, defaulting to an empty, idle,
 * viewer-only state. Two computed properties re-derive the selected destination and the activation
 * gate from the stored fields on every read.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsUiState(
    val destinations: List<OperationsDestination> = emptyList(),
    val selectedDestinationId: String? = null,
    val authorizedTalkgroupId: String? = null,
    val hasCurrentAuthorizationLease: Boolean = false,
    val priority: OperationsPriority = OperationsPriority.ROUTINE,
    val lifecycle: OperationsLifecycle = OperationsLifecycle.IDLE,
    val path: OperationsPathSnapshot = unavailableOperationsPath(),
    val activeIncident: OperationsIncident? = null,
    val incidents: List<OperationsIncident> = emptyList(),
    val permissions: OperationsPermissions = OperationsPermissions("VIEWER", false, false),
    val error: String? = null,
    val notice: String? = null,
) {
    /**
     * Finds the first destination whose id equals the selected id, or yields null when none
     * matches.
     */
    val selectedDestination: OperationsDestination?
        get() = destinations.firstOrNull { destination -> destination.id == selectedDestinationId }

    /**
     * Every check must pass; the leading non-null check stops a missing selection from matching a
     * missing authorization as null equals null.
     */
    val canActivate: Boolean
        get() = authorizedTalkgroupId != null &&
            selectedDestination?.talkgroupId == authorizedTalkgroupId &&
            hasCurrentAuthorizationLease &&
            path.path == OperationsPath.CELLULAR &&
            path.health == OperationsPathHealth.READY &&
            lifecycle in setOf(
                OperationsLifecycle.IDLE,
                OperationsLifecycle.CANCELLED,
                OperationsLifecycle.FAILED,
                OperationsLifecycle.CONFIRMING_DESTINATION,
                OperationsLifecycle.HOLDING,
            )

    companion object {
        // Shared default instance, equal to a freshly constructed state.
        val Unavailable = OperationsUiState()
    }
}
