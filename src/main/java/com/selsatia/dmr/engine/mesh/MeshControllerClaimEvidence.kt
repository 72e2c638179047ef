package com.selsatia.dmr.engine.mesh

/** Evidence from which a controller claim is built. */
class MeshControllerClaimEvidence(
    val scope: MeshControllerScope,
    val controllerNodeId: String,
    val term: Long,
    val leaseExpiresAtMs: Long,
    val authenticationEnvelopeId: String
)
