package com.selsatia.dmr.engine.mesh

/**
 * Private to this file; holds session, grant and permit together with an epoch.
 */
private data class FloorCleanup(
    val epoch: Long,
    val session: AndroidMeshLinkSession,
    val grant: MeshFloorGrantEnvelope,
    val permit: EnginePttOperationPermit,
)
