/*
 * Offers a unit for assignment; reasonCode, when set, becomes the denial code.
 */
package com.selsatia.dmr.core.model

data class DispatcherLiteAssignmentCandidate(
    val unitId: String,
    val propertyId: String,
    val available: Boolean,
    val reasonCode: String?,
)
