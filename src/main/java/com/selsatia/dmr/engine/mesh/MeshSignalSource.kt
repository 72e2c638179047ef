/*
 * Pairs an AndroidMeshLinkSession with a Long epoch, and equality compares both.
 */
package com.selsatia.dmr.engine.mesh

internal data class MeshSignalSource(
    val session: AndroidMeshLinkSession,
    val epoch: Long,
)
