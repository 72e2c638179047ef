package com.selsatia.dmr.engine.mesh

import java.time.Instant

/**
 * Route advertisement shape, tied to the authentication envelope it arrived in.
 */
data class MeshRouteAdvertisement(
    val routeId: String,
    val channelId: String,
    val hopCount: Int,
    val backupPathCount: Int,
    val routeEpoch: Long,
    val expiresAt: Instant,
    val packetLossPercent: Double? = null,
    val latencyMs: Long? = null,
    val jitterMs: Long? = null,
    val qualityPercent: Int? = null,
    val authenticationEnvelopeId: String,
)
