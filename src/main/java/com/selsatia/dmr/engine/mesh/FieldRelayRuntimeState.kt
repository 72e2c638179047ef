package com.selsatia.dmr.engine.mesh

/**
 * Runtime field relay state.
 */
data class FieldRelayRuntimeState(
    val nodeId: String,
    val externalPowerConnected: Boolean,
    val thermalState: FieldRelayThermalState,
    val screenOffEligible: Boolean,
    val audioPlaybackEnabled: Boolean,
    val configuredRelayPriority: Int,
    val standardNeighborCapacity: Int,
    val configuredNeighborCapacity: Int,
    val gatewayRequested: Boolean,
)
