/*
 * Decides whether an actor may assign a unit to an incident within one snapshot, returning Allowed
 * or Denied with a code. Checks run in a fixed order and the first failure returns, so an actor
 * without access to the property gets that code before any lookup result. It only reads its
 * inputs.
 */
package com.selsatia.dmr.core.model

object DispatcherLiteAssignmentPolicy {
    fun canAssign(
        actor: DispatcherLiteActor,
        snapshot: DispatcherLiteSnapshot,
        incidentId: String,
        unitId: String,
    ): DispatcherLiteAssignmentDecision {
        // The role and the snapshot's canAssign flag share one denial code.
        if (actor.role !in setOf(DispatcherLiteRole.OWNER, DispatcherLiteRole.ADMIN, DispatcherLiteRole.DISPATCHER, DispatcherLiteRole.SUPERVISOR) || !snapshot.canAssign)
            return DispatcherLiteAssignmentDecision.Denied("DISPATCHER_ASSIGNMENT_FORBIDDEN")
        if (snapshot.propertyId !in actor.propertyIds)
            return DispatcherLiteAssignmentDecision.Denied("DISPATCHER_PROPERTY_FORBIDDEN")
        // Duplicate ids are treated the same as missing ones.
        val incident = snapshot.incidents.singleOrNull { it.incidentId == incidentId } ?: return DispatcherLiteAssignmentDecision.Denied("DISPATCHER_INCIDENT_NOT_FOUND")
        val unit = snapshot.units.singleOrNull { it.unitId == unitId } ?: return DispatcherLiteAssignmentDecision.Denied("DISPATCHER_UNIT_NOT_FOUND")
        val candidate = snapshot.assignmentCandidates.singleOrNull { it.unitId == unitId } ?: return DispatcherLiteAssignmentDecision.Denied("DISPATCHER_UNIT_NOT_CANDIDATE")
        // Each of the three records must match the snapshot's property.
        if (incident.propertyId != snapshot.propertyId || unit.propertyId != snapshot.propertyId || candidate.propertyId != snapshot.propertyId)
            return DispatcherLiteAssignmentDecision.Denied("DISPATCHER_CROSS_PROPERTY_BLOCKED")
        if (incident.status !in setOf(DispatcherLiteIncidentStatus.OPEN, DispatcherLiteIncidentStatus.ACKNOWLEDGED))
            return DispatcherLiteAssignmentDecision.Denied("DISPATCHER_INCIDENT_CLOSED")
        return if (candidate.available && unit.status in setOf(DispatcherLiteUnitStatus.AVAILABLE, DispatcherLiteUnitStatus.ASSIGNED)) {
            DispatcherLiteAssignmentDecision.Allowed
        } else {
            // A candidate marked available whose unit has another status also lands here; a null
            // reasonCode uses the generic code.
            DispatcherLiteAssignmentDecision.Denied(candidate.reasonCode ?: "DISPATCHER_UNIT_UNAVAILABLE")
        }
    }
}
