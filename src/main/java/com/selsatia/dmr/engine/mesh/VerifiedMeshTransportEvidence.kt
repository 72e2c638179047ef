/*
 * Plain holder of evidence identifiers, operating profile, link kind and validity window; not a
 * data class, so equality is by reference.
 */
package com.selsatia.dmr.engine.mesh

class VerifiedMeshTransportEvidence(
    val evidenceId: String,
    val releaseId: String,
    val profile: OfflineMeshOperatingProfile,
    val linkKind: AndroidMeshLinkKind,
    val identityFingerprint: String,
    val issuedAtMs: Long,
    val expiresAtMs: Long,
)
