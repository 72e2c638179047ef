/*
 * Carries a route's hop count, backup count, epoch and expiry time.
 */
package com.selsatia.dmr.engine.mesh

import java.time.Instant

data class MeshRouteStatus(
    val routeId: String,
    val hopCount: Int,
    val backupPathCount: Int,
    val routeEpoch: Long,
    val expiresAt: Instant,
)
