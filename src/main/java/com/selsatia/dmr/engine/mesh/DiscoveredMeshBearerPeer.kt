package com.selsatia.dmr.engine.mesh

/**
 * A remote peer observed on a bearer, identified by its bearer [handle] and the
 * signed discovery [beacon] it advertised.
 */
data class DiscoveredMeshBearerPeer(
    val handle: String,
    val beacon: SignedMeshDiscoveryBeacon,
)
