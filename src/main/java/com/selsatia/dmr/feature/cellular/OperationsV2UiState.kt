/*
 * Immutable screen state whose computed properties narrow an optional snapshot to the current
 * user's records, yielding empty or null results when data is missing.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsV2UiState(
    val snapshot: OperationsV2Snapshot? = null,
    val currentUserId: String? = null,
    val timelines: Map<String, List<OperationsV2TimelineEvent>> = emptyMap(),
    val error: String? = null,
    val busy: Boolean = false,
) {
    /**
     * False if either input is null, which is exactly the default Unavailable state.
     */
    val available: Boolean
        get() = snapshot != null && currentUserId != null
    val ownStatuses: List<OperationsV2UnitStatusRecord>
        get() = snapshot?.accountability
            ?.filter { it.userId == currentUserId }
            .orEmpty()
    val ownPlans: List<OperationsV2CheckInPlan>
        get() = snapshot?.checkInPlans
            ?.filter { it.userId == currentUserId }
            .orEmpty()
    /**
     * Prefers the first own status's property, falls back to the snapshot's first eligible
     * property, and is null when both are absent.
     */
    val ownEligiblePropertyId: String?
        get() = ownStatuses.firstOrNull()?.propertyId
            ?: snapshot?.eligiblePropertyIds?.firstOrNull()
    /**
     * Keeps the current user's assignments from every incident, flattened in incident order.
     */
    val ownAssignments: List<OperationsV2Assignment>
        get() = snapshot?.incidents
            .orEmpty()
            .flatMap { incident -> incident.assignments.filter { it.userId == currentUserId } }

    companion object {
        val Unavailable = OperationsV2UiState()
    }
}
