/*
 * Pairs a reservation id with the engine that the revocation is reserved on.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine

internal data class AuthorizationRevocationReservation(
    val id: Long,
    val engine: CommunicationEngine
)
