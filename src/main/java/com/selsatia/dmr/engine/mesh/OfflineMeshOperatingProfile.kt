/*
 * Pairs a mesh mode with a node role; construction throws IllegalArgumentException for a field
 * relay in DIRECT mode or a gateway role outside GATEWAY mode.
 */
package com.selsatia.dmr.engine.mesh

data class OfflineMeshOperatingProfile(
    val mode: OfflineMeshMode,
    val nodeRole: MeshNodeRole,
) {
    init {
        require(nodeRole != MeshNodeRole.FIELD_RELAY || mode != OfflineMeshMode.DIRECT) {
            "MESH_FIELD_RELAY_REQUIRES_MESH_MODE"
        }
        require(nodeRole != MeshNodeRole.GATEWAY || mode == OfflineMeshMode.GATEWAY) {
            "MESH_GATEWAY_ROLE_REQUIRES_GATEWAY_MODE"
        }
    }
}
