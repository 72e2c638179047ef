/*
 * Bundles approval and acceptance identifiers with a SHA-256 digest of the backend configuration.
 */
package com.selsatia.dmr.engine.cellular

data class CellularReleaseEvidence(
    val ownerApprovalId: String,
    val backendAcceptanceId: String,
    val deviceAcceptanceId: String,
    val fieldAcceptanceId: String,
    val backendConfigurationDigestSha256: String,
)
