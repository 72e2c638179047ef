package com.selsatia.dmr.engine.mesh

/**
 * Verifies field relay evidence; a failed result rejects the evidence.
 */
interface FieldRelayEvidenceVerifier {
    /**
     * The authenticator calls this after its own expiry and id checks pass.
     */
    fun verifyDesignation(
        evidence: FieldRelayDesignationEvidence,
        nowMs: Long,
    ): Result<Unit>

    fun verifyGateway(
        evidence: FieldRelayGatewayEvidence,
        nowMs: Long,
    ): Result<Unit>
}
