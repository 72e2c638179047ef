/*
 * The readiness states that a MeshFeatureReadiness can hold for a single mesh feature.
 */
package com.selsatia.dmr.engine.mesh

enum class MeshFeatureReadinessState {
    UNCONFIGURED,
    PENDING_EVIDENCE,
    VERIFYING,
    AVAILABLE,
    UNAVAILABLE,
}
