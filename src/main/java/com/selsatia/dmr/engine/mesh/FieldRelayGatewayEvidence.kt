/*
 * Raw gateway claim: four evidence IDs plus an expiry, each checked by authenticateGateway before
 * use.
 */
package com.selsatia.dmr.engine.mesh

data class FieldRelayGatewayEvidence(
    val nodeId: String,
    val backendAcceptanceEvidenceId: String,
    val gatewayAdapterAcceptanceEvidenceId: String,
    val gatewayFieldTestEvidenceId: String,
    val identityEvidenceId: String,
    val expiresAtMs: Long,
)
