/*
 * Immutable value pairing a route epoch with an expiry instant and a flag.
 */
package com.selsatia.dmr.engine.mesh

import java.time.Instant

internal data class LostRouteFloor(
    val routeEpoch: Long,
    val expiresAt: Instant,
    val sameEpochLaterExpiryAllowed: Boolean,
)
