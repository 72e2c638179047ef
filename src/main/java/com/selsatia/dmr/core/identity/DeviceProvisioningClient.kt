/*
 * Provisions from canonical QR bytes and exposes the runtime status.
 */
package com.selsatia.dmr.core.identity

interface DeviceProvisioningClient {
    val status: ProvisioningRuntimeStatus
    suspend fun provisionAndClear(canonicalQrUtf8: ByteArray): PersistedDeviceIdentity
}
