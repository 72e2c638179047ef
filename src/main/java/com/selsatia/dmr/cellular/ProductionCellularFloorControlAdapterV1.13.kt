package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularFloorControlAdapter
import com.selsatia.dmr.engine.cellular.CellularFloorDecision
import com.selsatia.dmr.engine.cellular.CellularFloorSession

class ProductionCellularFloorControlAdapterV1 : CellularFloorControlAdapter {

    /**
     * Null means no session is held; the state fields are kept together so they cannot go out of
     * step.
     */
    private var connection: Connection? = null

    /**
     * The route is nullable, so a snapshot can exist before any channel route is known.
     */
    data class Snapshot(
        val revision: Long,
        val backend: CellularBackendConfiguration,
        val session: CellularControlSessionV1,
        val binding: CellularAuthorizedRelayBindingV1,
        val floorSession: CellularFloorSession,
        val route: CellularChannelRoute?
    )

    private data class Connection(
        val revision: Long,
        val backend: CellularBackendConfiguration,
        val session: CellularControlSessionV1,
        val binding: CellularAuthorizedRelayBindingV1,
        val floorSession: CellularFloorSession
    )

    /**
     * Sealed, so a when over it must handle both Granted and Denied.
     */
    private sealed interface ParsedDecision {

        data class Granted(
            val context: CellularFloorLeaseContextV1
        ) : ParsedDecision

        data class Denied(
            val decision: CellularFloorDecision.Denied
        ) : ParsedDecision
    }
}
