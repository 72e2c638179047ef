/*
 * Emergency event to send over cellular, with source radio, session epoch and nullable route.
 */
package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.EmergencyEvent

data class CellularEmergencyRequest(
    val event: EmergencyEvent,
    val sourceRadioId: Int,
    val sessionEpoch: Long,
    val selectedRoute: CellularChannelRoute?
)
