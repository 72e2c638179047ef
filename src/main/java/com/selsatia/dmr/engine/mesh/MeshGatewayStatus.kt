/*
 * Carries a gateway's id, route epoch and expiry instant as a value.
 */
package com.selsatia.dmr.engine.mesh

import java.time.Instant

data class MeshGatewayStatus(
    val gatewayId: String,
    val routeEpoch: Long,
    val expiresAt: Instant
)
