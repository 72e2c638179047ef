/*
 * Holds an incident tied to a property, with its status, priority and assignments.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsV2Incident(
    val id: String,
    val propertyId: String,
    val state: OperationsIncidentStatus,
    val priority: OperationsPriority,
    val assignments: List<OperationsV2Assignment>,
)
