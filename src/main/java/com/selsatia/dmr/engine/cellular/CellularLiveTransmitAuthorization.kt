/*
 * Holds a floor lease, route, source radio id, floor session, epoch and transmit permit; only code
 * inside this module can construct it.
 */
package com.selsatia.dmr.engine.cellular

class CellularLiveTransmitAuthorization internal constructor(
    val lease: CellularFloorLease,
    val route: CellularChannelRoute,
    val sourceRadioId: Int,
    val floorSessionId: String,
    val sessionEpoch: Long,
    val permit: CellularTransmitOperationPermit
)
