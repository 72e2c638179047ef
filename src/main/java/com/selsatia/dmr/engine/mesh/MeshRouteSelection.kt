/*
 * Pairs a primary scored route with backup routes under one epoch.
 */
package com.selsatia.dmr.engine.mesh

data class MeshRouteSelection(
    val routeEpoch: Long,
    val primary: ScoredMeshRoute,
    val backups: List<ScoredMeshRoute>,
)
