/*
 * Holds a node's designated mesh role, its evidence id and an expiry time.
 */
package com.selsatia.dmr.engine.mesh

class VerifiedFieldRelayDesignation(
    val nodeId: String,
    val designatedRole: MeshNodeRole,
    val designationEvidenceId: String,
    val expiresAtMs: Long,
)
