/*
 * Opens the device's mesh identity asynchronously and reports any failure through Result.
 */
package com.selsatia.dmr.engine.mesh

interface MeshIdentityProvider {
    suspend fun open(): Result<MeshDeviceIdentity>
}
