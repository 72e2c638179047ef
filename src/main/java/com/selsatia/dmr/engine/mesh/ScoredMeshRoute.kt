/*
 * Pairs a mesh route candidate with a numeric score, compared by value.
 */
package com.selsatia.dmr.engine.mesh

data class ScoredMeshRoute(
    val route: MeshRouteCandidate,
    val score: Double,
)
