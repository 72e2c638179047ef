/*
 * Records a user's check-in plan on a property: interval and grace in seconds, plan state,
 * check-in status, and string timestamps.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsV2CheckInPlan(
    val id: String,
    val propertyId: String,
    val userId: String,
    val state: OperationsV2CheckInPlanState,
    val intervalSeconds: Int,
    val graceSeconds: Int,
    val lastManualCheckInAt: String?,
    val status: OperationsV2CheckInStatus,
    val nextDueAt: String?,
    val overdueAt: String?,
    val startedAt: String,
    val stoppedAt: String?,
)
