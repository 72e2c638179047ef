/*
 * Pairs an incident and property with a user proposed for assignment.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsV2AssignmentCandidate(
    val incidentId: String,
    val propertyId: String,
    val userId: String,
)
