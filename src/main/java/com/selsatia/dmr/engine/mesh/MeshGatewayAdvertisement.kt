/*
 * Carries a gateway's route epoch, its expiry instant, its authentication and encryption flags and
 * an envelope ID as a value.
 */
package com.selsatia.dmr.engine.mesh

import java.time.Instant

data class MeshGatewayAdvertisement(
    val gatewayId: String,
    val routeEpoch: Long,
    val expiresAt: Instant,
    val backhaulAuthenticated: Boolean,
    val endToEndEncryptionPreserved: Boolean,
    val authenticationEnvelopeId: String,
)
