package com.selsatia.dmr.engine.mesh

/** Verifies controller evidence; a failed result rejects the candidate or claim. */
interface MeshControllerEvidenceVerifier {
    /**
     * A failure result means no candidate or claim is built from this evidence.
     */
    fun verifyCandidate(evidence: MeshControllerCandidateEvidence, nowMs: Long): Result<Unit>
    fun verifyClaim(evidence: MeshControllerClaimEvidence, nowMs: Long): Result<Unit>
}
