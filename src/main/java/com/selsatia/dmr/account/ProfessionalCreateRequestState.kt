/*
 * Pairs an emergency request with an optional pending incident ID that defaults to null.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsEmergencyRequest

data class ProfessionalCreateRequestState(
    val request: OperationsEmergencyRequest,
    val pendingIncidentId: String? = null
)
