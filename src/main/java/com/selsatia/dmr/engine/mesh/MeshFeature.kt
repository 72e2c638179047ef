/*
 * The mesh capabilities that MeshFeatureReadiness reports readiness for, one value each.
 */
package com.selsatia.dmr.engine.mesh

enum class MeshFeature {
    OFFLINE_DIRECT,
    OFFLINE_MESH,
    FIELD_RELAY,
    MESH_GATEWAY,
}
