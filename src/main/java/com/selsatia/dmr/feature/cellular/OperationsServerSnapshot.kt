/*
 * Server payload for one organization: its destinations, incidents, permissions, and a generation
 * time kept as text.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsServerSnapshot(
    val organizationId: String,
    val generatedAt: String,
    val destinations: List<OperationsDestination>,
    val incidents: List<OperationsIncident>,
    val permissions: OperationsPermissions
)
