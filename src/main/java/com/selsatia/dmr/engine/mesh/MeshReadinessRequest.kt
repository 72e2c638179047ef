/*
 * Immutable value grouping a release id, mesh mode, node role, link kind and identity fingerprint.
 */
package com.selsatia.dmr.engine.mesh

data class MeshReadinessRequest(
    val releaseId: String,
    val mode: OfflineMeshMode,
    val nodeRole: MeshNodeRole,
    val linkKind: AndroidMeshLinkKind,
    val identityFingerprint: String
)
