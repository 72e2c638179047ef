package com.selsatia.dmr.engine.mesh

/**
 * Holds session, grant and permit together with an epoch.
 */
internal data class FloorCleanup(
    val epoch: Long,
    val session: AndroidMeshLinkSession,
    val grant: MeshFloorGrantEnvelope,
    val permit: EnginePttOperationPermit,
)
