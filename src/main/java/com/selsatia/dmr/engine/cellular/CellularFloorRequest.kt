/*
 * Floor request for a source radio on a route within a session epoch.
 */
package com.selsatia.dmr.engine.cellular

data class CellularFloorRequest(
    val sourceRadioId: Int,
    val route: CellularChannelRoute,
    val sessionEpoch: Long
)
