package com.selsatia.dmr.core.identity

/** Client in the ready state that delegates provisioning to [DeviceProvisioner]. */
internal class ReadyDeviceProvisioningClient(
    private val provisioner: DeviceProvisioner,
) : DeviceProvisioningClient {
    /**
     * The status is fixed at READY, so canRedeem is always true for this client.
     */
    override val status: ProvisioningRuntimeStatus =
        ProvisioningRuntimeStatus(ProvisioningRuntimeState.READY, "PROVISIONING_READY")

    /**
     * The QR bytes go to the provisioner unchanged, with no checks added here.
     */
    override suspend fun provisionAndClear(canonicalQrUtf8: ByteArray): PersistedDeviceIdentity =
        provisioner.provisionAndClear(canonicalQrUtf8)
}
