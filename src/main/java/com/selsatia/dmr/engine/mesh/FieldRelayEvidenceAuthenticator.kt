/*
 * Turns raw designation and gateway evidence into verified records by running local expiry and
 * format checks, then the injected verifier, all inside runCatching. A failed require or verifier
 * result comes back as a failed Result rather than a thrown exception.
 */
package com.selsatia.dmr.engine.mesh

class FieldRelayEvidenceAuthenticator(
    private val verifier: FieldRelayEvidenceVerifier,
) {
    fun authenticateDesignation(
        evidence: FieldRelayDesignationEvidence,
        nowMs: Long,
    ): Result<VerifiedFieldRelayDesignation> = runCatching {
        // Expiry is exclusive: with nowMs 1000, expiresAtMs 1000 is stale and 1001 passes; a
        // negative clock also fails here.
        require(nowMs >= 0L && evidence.expiresAtMs > nowMs) { "FIELD_RELAY_DESIGNATION_STALE" }
        require(validNodeId(evidence.nodeId)) { "FIELD_RELAY_NODE_INVALID" }
        require(validOpaqueId(evidence.designationEvidenceId)) { "FIELD_RELAY_DESIGNATION_EVIDENCE_INVALID" }
        // Local checks run first, so the verifier only sees unexpired, well-formed evidence;
        // getOrThrow rethrows its failure, which runCatching turns back into a failed Result.
        verifier.verifyDesignation(evidence, nowMs).getOrThrow()
        VerifiedFieldRelayDesignation(
            nodeId = evidence.nodeId,
            designatedRole = evidence.designatedRole,
            designationEvidenceId = evidence.designationEvidenceId,
            expiresAtMs = evidence.expiresAtMs,
        )
    }

    fun authenticateGateway(
        evidence: FieldRelayGatewayEvidence,
        nowMs: Long,
    ): Result<VerifiedFieldRelayGatewayPrerequisites> = runCatching {
        require(nowMs >= 0L && evidence.expiresAtMs > nowMs) { "FIELD_RELAY_GATEWAY_STALE" }
        require(validNodeId(evidence.nodeId)) { "FIELD_RELAY_NODE_INVALID" }
        // All four gateway evidence IDs share one error code, so the message does not say which ID
        // was malformed.
        listOf(
            evidence.backendAcceptanceEvidenceId,
            evidence.gatewayAdapterAcceptanceEvidenceId,
            evidence.gatewayFieldTestEvidenceId,
            evidence.identityEvidenceId,
        ).forEach { require(validOpaqueId(it)) { "FIELD_RELAY_GATEWAY_EVIDENCE_INVALID" } }
        verifier.verifyGateway(evidence, nowMs).getOrThrow()
        VerifiedFieldRelayGatewayPrerequisites(
            nodeId = evidence.nodeId,
            backendAcceptanceEvidenceId = evidence.backendAcceptanceEvidenceId,
            gatewayAdapterAcceptanceEvidenceId = evidence.gatewayAdapterAcceptanceEvidenceId,
            gatewayFieldTestEvidenceId = evidence.gatewayFieldTestEvidenceId,
            identityEvidenceId = evidence.identityEvidenceId,
            expiresAtMs = evidence.expiresAtMs,
        )
    }
}
