/*
 * Bundles a floor lease in its public and backend forms with the route, floor session ID, epoch,
 * relay binding and a validUntil instant.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularFloorLease
import java.time.Instant

data class CellularFloorLeaseContextV1(
    val publicLease: CellularFloorLease,
    val backendLease: CellularBackendFloorLeaseV1,
    val route: CellularChannelRoute,
    val floorSessionId: String,
    val sessionEpoch: Long,
    val relayBinding: CellularAuthorizedRelayBindingV1,
    val validUntil: Instant,
)
