/*
 * Holds a node's evidence ids for backend, gateway adapter, field test and identity, with an
 * expiry time.
 */
package com.selsatia.dmr.engine.mesh

class VerifiedFieldRelayGatewayPrerequisites(
    val nodeId: String,
    val backendAcceptanceEvidenceId: String,
    val gatewayAdapterAcceptanceEvidenceId: String,
    val gatewayFieldTestEvidenceId: String,
    val identityEvidenceId: String,
    val expiresAtMs: Long,
)
