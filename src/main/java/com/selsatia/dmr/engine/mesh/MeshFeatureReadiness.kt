/*
 * Pairs one mesh feature with its readiness state and any unmet gate codes.
 */
package com.selsatia.dmr.engine.mesh

data class MeshFeatureReadiness(
    val feature: MeshFeature,
    val state: MeshFeatureReadinessState,
    val unmetGateCodes: List<String>,
)
