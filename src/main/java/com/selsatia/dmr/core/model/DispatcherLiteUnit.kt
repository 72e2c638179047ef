/*
 * Holds one unit's status, optional talkgroup and last update time as an immutable value.
 */
package com.selsatia.dmr.core.model

data class DispatcherLiteUnit(
    val unitId: String,
    val propertyId: String,
    val displayName: String,
    val status: DispatcherLiteUnitStatus,
    val talkgroupId: Int?,
    val updatedAtMs: Long,
)
