package com.selsatia.dmr.engine.mesh

/**
 * Checks freshness and identifiers of route evidence, then defers to [verifier],
 * before building a [MeshRouteCandidate]. Failures carry a fixed reason code.
 */
class MeshRouteEvidenceAuthenticator(
    private val verifier: MeshRouteEvidenceVerifier,
) {
    fun authenticate(
        evidence: MeshRouteCandidateEvidence,
        nowMs: Long,
    ): Result<MeshRouteCandidate> = runCatching {
        // Expiry is exclusive: evidence expiring exactly at nowMs is stale, and a negative nowMs
        // also fails here.
        require(nowMs >= 0L && evidence.expiresAtMs > nowMs) { "MESH_ROUTE_EVIDENCE_STALE" }
        require(validOpaqueId(evidence.authenticationEvidenceId)) { "MESH_ROUTE_EVIDENCE_ID_INVALID" }
        require(validOpaqueId(evidence.routeId)) { "MESH_ROUTE_ID_INVALID" }
        require(validNetworkId(evidence.networkId)) { "MESH_ROUTE_NETWORK_INVALID" }
        require(validNodeId(evidence.destinationNodeId)) { "MESH_ROUTE_DESTINATION_INVALID" }
        // Runs only after the local checks pass; a verifier failure becomes this call's failure.
        verifier.verify(evidence, nowMs).getOrThrow()
        MeshRouteCandidate(evidence)
    }
}
