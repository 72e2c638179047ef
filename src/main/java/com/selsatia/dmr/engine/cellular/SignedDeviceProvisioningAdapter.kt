/*
 * An adapter reports its provisioning support and loads an identity for a backend, with failures
 * returned inside Result.
 */
package com.selsatia.dmr.engine.cellular

interface SignedDeviceProvisioningAdapter {
    val support: ProvisioningAdapterSupport
    suspend fun loadVerifiedIdentity(backend: CellularBackendConfiguration): Result<VerifiedCellularIdentity>
}
