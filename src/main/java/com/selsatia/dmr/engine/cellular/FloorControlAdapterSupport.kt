/*
 * Records a cellular adapter's acceptance value together with flags for the floor-control features
 * it supports.
 */
package com.selsatia.dmr.engine.cellular

data class FloorControlAdapterSupport(
    val acceptance: CellularAdapterAcceptance,
    val oneTalkerLeases: Boolean,
    val leaseExpiration: Boolean,
    val currentTalkerEvents: Boolean,
    val relayFailover: Boolean,
)
