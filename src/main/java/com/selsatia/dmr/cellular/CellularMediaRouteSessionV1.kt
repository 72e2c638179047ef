package com.selsatia.dmr.cellular

/** Identity of a connected cellular media route. */
data class CellularMediaRouteSessionV1(
    val connectionId: String,
    val routeEpoch: Long,
    val relayId: String,
    val initialConnectionExpiresAtMs: Long,
    val heartbeatIntervalMs: Int,
)
