/*
 * Pairs a channel route with the id and expiry time of its authorization evidence.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularChannelRoute

import java.time.Instant

internal data class AuthenticatedScanRoute(
    val route: CellularChannelRoute,
    val authorizationEvidenceId: String,
    val authorizationExpiresAt: Instant,
)
