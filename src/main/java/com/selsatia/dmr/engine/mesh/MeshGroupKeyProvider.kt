/*
 * Suspends to open a channel's group key for a device identity and returns any failure as a
 * Result.
 */
package com.selsatia.dmr.engine.mesh

interface MeshGroupKeyProvider {
    suspend fun open(
        channel: MeshChannel,
        identity: MeshDeviceIdentity
    ): Result<MeshGroupKeyMaterial>
}
