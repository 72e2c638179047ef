package com.selsatia.dmr.engine.mesh

/** Evidence that is constructible only by [AuthenticatedMeshEnvelopeValidator]. */
class AuthenticatedMeshEnvelope internal constructor(
    val envelope: MeshTransitEnvelope,
    val finalChainDigestSha256: String,
)
