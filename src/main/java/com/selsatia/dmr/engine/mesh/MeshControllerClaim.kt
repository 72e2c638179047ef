/*
 * Snapshots a MeshControllerClaimEvidence into read-only properties that are read once at
 * construction, and only code in this module can call the internal constructor.
 */
package com.selsatia.dmr.engine.mesh

/** Immutable controller claim copied from its evidence. */
class MeshControllerClaim internal constructor(
    evidence: MeshControllerClaimEvidence
) {
    val scope: MeshControllerScope = evidence.scope
    val controllerNodeId: String = evidence.controllerNodeId
    val term: Long = evidence.term
    val leaseExpiresAtMs: Long = evidence.leaseExpiresAtMs
    val authenticationEnvelopeId: String = evidence.authenticationEnvelopeId
}
