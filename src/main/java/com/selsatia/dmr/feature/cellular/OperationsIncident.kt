/*
 * Snapshot of one incident: its status, destination, lifecycle step, optional delivery receipt,
 * and flags for cancellation and the current user.
 */
package com.selsatia.dmr.feature.cellular

/**
 * If left out, lifecycle defaults to RAISED, delivery and raisedByUserId to null, and both flags
 * to false.
 */
public data class OperationsIncident(
    public val id: String,
    public val title: String,
    public val priority: OperationsPriority,
    public val status: OperationsIncidentStatus,
    public val destination: OperationsDestination,
    public val lifecycle: OperationsLifecycle = OperationsLifecycle.RAISED,
    public val delivery: OperationsDeliveryReceipt? = null,
    public val raisedByUserId: String? = null,
    public val canCancel: Boolean = false,
    public val raisedByCurrentUser: Boolean = false,
)
