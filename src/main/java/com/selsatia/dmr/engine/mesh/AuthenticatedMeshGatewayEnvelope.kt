/*
 * Holds a gateway envelope with its authenticated mesh envelope and gateway chain digest.
 */
package com.selsatia.dmr.engine.mesh

class AuthenticatedMeshGatewayEnvelope internal constructor(
    val envelope: MeshGatewayEnvelope,
    val authenticatedMeshEnvelope: AuthenticatedMeshEnvelope,
    val finalGatewayChainDigestSha256: String,
)
