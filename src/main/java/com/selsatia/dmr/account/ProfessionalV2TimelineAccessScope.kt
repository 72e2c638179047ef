/*
 * Holds a generation number and four string ids; data-class equality compares all five, so scopes
 * with different generations are unequal.
 */
package com.selsatia.dmr.account

internal data class ProfessionalV2TimelineAccessScope(
    val generation: Long,
    val organizationId: String,
    val currentUserId: String,
    val currentDeviceId: String,
    val incidentId: String,
)
