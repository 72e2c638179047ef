/*
 * Groups the string failure codes of the mesh bearer, covering start, discovery, peer lookup,
 * channels, frames and closing, plus two codes for unavailable link resources. They are
 * compile-time constants, so each value is inlined wherever it is used, and renaming one changes
 * what callers compare against.
 */
package com.selsatia.dmr.engine.mesh

object RealMeshBearerCodes {
    const val START_FAILED = "MESH_BEARER_START_FAILED"
    const val DISCOVERY_FAILED = "MESH_BEARER_DISCOVERY_FAILED"
    const val PEER_NOT_FOUND = "MESH_BEARER_PEER_NOT_FOUND"
    const val CHANNEL_FAILED = "MESH_BEARER_CHANNEL_FAILED"
    const val CHANNEL_LOST = "MESH_BEARER_CHANNEL_LOST"
    const val FRAME_INVALID = "MESH_BEARER_FRAME_INVALID"
    const val FRAME_TOO_LARGE = "MESH_BEARER_FRAME_TOO_LARGE"
    const val CLOSED = "MESH_BEARER_CLOSED"
    const val WIFI_DIRECT_FRAMEWORK_UNAVAILABLE = "MESH_WIFI_DIRECT_FRAMEWORK_UNAVAILABLE"
    const val WIFI_AWARE_RESOURCE_UNAVAILABLE = "MESH_WIFI_AWARE_RESOURCE_UNAVAILABLE"
}
