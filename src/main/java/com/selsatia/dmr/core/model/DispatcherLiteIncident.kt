/*
 * Holds one incident as an immutable value, with an optional talkgroup and a set of assigned unit
 * IDs.
 */
package com.selsatia.dmr.core.model

data class DispatcherLiteIncident(
    val incidentId: String,
    val propertyId: String,
    val title: String,
    val priority: DispatcherLitePriority,
    val status: DispatcherLiteIncidentStatus,
    val talkgroupId: Int?,
    val assignedUnitIds: Set<String>,
    val createdAtMs: Long,
    val updatedAtMs: Long,
)
