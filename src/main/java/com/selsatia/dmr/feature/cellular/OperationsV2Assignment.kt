/*
 * Records one user's assignment, its state, and assignment and release times.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsV2Assignment(
    val id: String,
    val userId: String,
    val state: OperationsV2AssignmentState,
    val assignedAt: String,
    val releasedAt: String?,
)
