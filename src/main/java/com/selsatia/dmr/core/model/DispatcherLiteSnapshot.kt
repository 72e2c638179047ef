/*
 * Bundles units, assignment candidates and incidents under one propertyId, with a canAssign flag
 * and generation time.
 */
package com.selsatia.dmr.core.model

data class DispatcherLiteSnapshot(
    val propertyId: String,
    val units: List<DispatcherLiteUnit>,
    val assignmentCandidates: List<DispatcherLiteAssignmentCandidate>,
    val incidents: List<DispatcherLiteIncident>,
    val canAssign: Boolean,
    val generatedAtMs: Long,
)
