/*
 * A DeviceProvisioningClient that always reports UNAVAILABLE with the reason it was built with;
 * each provisioning call zeroes the QR bytes and then fails with that reason.
 */
package com.selsatia.dmr.core.identity

internal class UnavailableDeviceProvisioningClient(
  reasonCode: String,
) : DeviceProvisioningClient {
  override val status: ProvisioningRuntimeStatus =
    ProvisioningRuntimeStatus(ProvisioningRuntimeState.UNAVAILABLE, reasonCode)

  override suspend fun provisionAndClear(canonicalQrUtf8: ByteArray): PersistedDeviceIdentity {
    canonicalQrUtf8.fill(0)
    identityFailure(status.reasonCode)
  }
}
