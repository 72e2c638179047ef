/*
 * Pairs an incident with three optional fields that default to null when omitted.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsActionResult(
    val incident: OperationsIncident,
    val floorLeaseRetired: Boolean? = null,
    val mediaStopConfirmed: Boolean? = null,
    val mediaStop: String? = null,
)
