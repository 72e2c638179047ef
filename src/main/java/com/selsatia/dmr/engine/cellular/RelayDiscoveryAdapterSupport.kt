/*
 * Holds an adapter's acceptance result and flags for directory authentication and for each relay
 * quality metric it can measure.
 */
package com.selsatia.dmr.engine.cellular

data class RelayDiscoveryAdapterSupport(
    val acceptance: CellularAdapterAcceptance,
    val authenticatedDirectory: Boolean,
    val measuresRtt: Boolean,
    val measuresJitter: Boolean,
    val measuresPacketLoss: Boolean,
    val measuresAvailability: Boolean,
)
