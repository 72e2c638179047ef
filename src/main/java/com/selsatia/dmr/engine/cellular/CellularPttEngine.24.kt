package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.PttInputSource

// The private nested holder types carry emergency context, pending requests, release actions
// and scan preparations for the engine.
class CellularPttEngine : CommunicationEngine, AutoCloseable {
    private var floorSession: CellularFloorSession? = null
    private var identity: VerifiedCellularIdentity? = null
    private var selectedRoute: CellularChannelRoute? = null
    private var sessionGeneration: Long = 0L

    private data class EmergencyContext(
        val identity: VerifiedCellularIdentity?,
        val floorSession: CellularFloorSession?,
        val selectedRoute: CellularChannelRoute?,
        val alreadyAcknowledged: Boolean,
    )

    /**
     * Stores two counters, generation and sessionGeneration, next to the non-null identity, floor
     * session and route, so one request holds all the values it was made with.
     */
    private data class PendingRequest(
        val generation: Long,
        val sessionGeneration: Long,
        val source: PttInputSource,
        val identity: VerifiedCellularIdentity,
        val floorSession: CellularFloorSession,
        val route: CellularChannelRoute,
    )

    /**
     * Built with no arguments, this holds no lease and unknownState false.
     */
    private data class ReleaseAction(
        val lease: CellularFloorLease? = null,
        val unknownState: Boolean = false,
    )

    /**
     * alreadyActive defaults to false and errorCode to null.
     */
    private data class ScanPreparation(
        val identity: VerifiedCellularIdentity?,
        val floorSession: CellularFloorSession?,
        val selectedChannelId: String?,
        val sessionGeneration: Long,
        val alreadyActive: Boolean = false,
        val errorCode: String? = null,
    )

}
