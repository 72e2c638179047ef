/*
 * Checks the shape of candidate or claim evidence, then asks the injected verifier to accept it.
 * Only when both checks pass is the evidence wrapped as a MeshControllerCandidate or
 * MeshControllerClaim. A failed require or a verifier failure becomes a failed Result.
 */
package com.selsatia.dmr.engine.mesh

/** Converts only evidence accepted by the caller-supplied verifier into controller-election
 * inputs. The verifier, not this class, is the trust root. */
class MeshControllerEvidenceAuthenticator(
    private val verifier: MeshControllerEvidenceVerifier
) {
    fun authenticateCandidate(
        evidence: MeshControllerCandidateEvidence,
        nowMs: Long
    ): Result<MeshControllerCandidate> = runCatching {
        require(nowMs >= 0L && evidence.expiresAtMs > nowMs) { "MESH_CONTROLLER_CANDIDATE_STALE" }
        require(validNodeId(evidence.nodeId)) { "MESH_CONTROLLER_NODE_INVALID" }
        require(validOpaqueId(evidence.authenticationEvidenceId)) { "MESH_CONTROLLER_EVIDENCE_ID_INVALID" }
        verifier.verifyCandidate(evidence, nowMs).getOrThrow()
        MeshControllerCandidate(evidence)
    }

    fun authenticateClaim(
        evidence: MeshControllerClaimEvidence,
        nowMs: Long
    ): Result<MeshControllerClaim> = runCatching {
        // Unlike candidates, claims with an already expired lease pass, so they still raise the
        // highest term in reconcile.
        require(nowMs >= 0L) { "MESH_CONTROLLER_TIME_INVALID" }
        require(validNodeId(evidence.controllerNodeId)) { "MESH_CONTROLLER_NODE_INVALID" }
        require(evidence.term >= 1L && evidence.leaseExpiresAtMs >= 0L) { "MESH_CONTROLLER_CLAIM_INVALID" }
        require(validOpaqueId(evidence.authenticationEnvelopeId)) { "MESH_CONTROLLER_EVIDENCE_ID_INVALID" }
        verifier.verifyClaim(evidence, nowMs).getOrThrow()
        MeshControllerClaim(evidence)
    }
}
