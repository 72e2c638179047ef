/*
 * Sealed set of cellular scan events, each tied to a scan session id and epoch, so a when over
 * them can be exhaustive.
 */
package com.selsatia.dmr.engine.cellular

sealed interface CellularScanEvent {
    val scanSessionId: String
    val sessionEpoch: Long

    data class Stopped(
        override val scanSessionId: String,
        override val sessionEpoch: Long,
        val authenticatedEventEvidenceId: String,
        val reasonCode: String
    ) : CellularScanEvent

    data class RouteCandidate(
        override val scanSessionId: String,
        override val sessionEpoch: Long,
        val authenticatedEventEvidenceId: String,
        val route: CellularChannelRoute
    ) : CellularScanEvent

    /**
     * Unlike the other two events, a fault carries no evidence id, only a diagnostic code.
     */
    data class Fault(
        override val scanSessionId: String,
        override val sessionEpoch: Long,
        val diagnosticCode: String
    ) : CellularScanEvent
}
