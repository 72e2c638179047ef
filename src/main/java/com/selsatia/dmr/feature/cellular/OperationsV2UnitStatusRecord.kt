/*
 * Holds one user's reported status at a property, with optional report and staleness timestamps.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsV2UnitStatusRecord(
    val propertyId: String,
    val userId: String,
    val status: OperationsV2UnitStatus,
    val reportedAt: String?,
    val staleAt: String?,
    val staleAfterSeconds: Int,
)
