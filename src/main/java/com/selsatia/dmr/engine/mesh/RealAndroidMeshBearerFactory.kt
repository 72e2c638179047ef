/*
 * Opens a mesh bearer session of this factory's link kind from the local signed beacon and
 * expected network id, with failure reported through Result.
 */
package com.selsatia.dmr.engine.mesh

interface RealAndroidMeshBearerFactory {
    val kind: AndroidMeshLinkKind

    suspend fun open(
        localBeacon: SignedMeshDiscoveryBeacon,
        expectedNetworkId: String,
    ): Result<RealAndroidMeshBearerSession>
}
