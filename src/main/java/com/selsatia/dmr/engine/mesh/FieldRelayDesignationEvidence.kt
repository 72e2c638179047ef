/*
 * Raw designation claim, checked by FieldRelayEvidenceAuthenticator before it becomes a verified
 * designation.
 */
package com.selsatia.dmr.engine.mesh

data class FieldRelayDesignationEvidence(
    val nodeId: String,
    val designatedRole: MeshNodeRole,
    val designationEvidenceId: String,
    val expiresAtMs: Long,
)
