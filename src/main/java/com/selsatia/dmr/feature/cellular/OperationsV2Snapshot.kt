/*
 * Groups an organization's operations data at one generation time: current user, permissions,
 * eligible property IDs, and lists of incidents, accountability records, check-in plans and
 * candidates.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsV2Snapshot(
    val organizationId: String,
    val generatedAt: String,
    val currentUserId: String,
    val permissions: OperationsV2Permissions,
    val eligiblePropertyIds: List<String>,
    val incidents: List<OperationsV2Incident>,
    val accountability: List<OperationsV2UnitStatusRecord>,
    val checkInPlans: List<OperationsV2CheckInPlan>,
    val assignmentCandidates: List<OperationsV2AssignmentCandidate>,
)
