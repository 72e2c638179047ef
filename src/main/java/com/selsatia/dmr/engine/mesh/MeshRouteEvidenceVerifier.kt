/*
 * Added evidence check; a failed Result makes authenticate reject the evidence.
 */
package com.selsatia.dmr.engine.mesh

interface MeshRouteEvidenceVerifier {
    fun verify(evidence: MeshRouteCandidateEvidence, nowMs: Long): Result<Unit>
}
