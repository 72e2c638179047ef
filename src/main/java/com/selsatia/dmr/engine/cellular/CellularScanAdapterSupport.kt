/*
 * A scan adapter's acceptance state plus a flag for each scan guarantee it provides.
 */
package com.selsatia.dmr.engine.cellular

data class CellularScanAdapterSupport(
    val acceptance: CellularAdapterAcceptance,
    val authenticatedScanLists: Boolean,
    val exactRequestedListResolution: Boolean,
    val authenticatedRouteEvents: Boolean,
    val boundedMembership: Boolean,
)
