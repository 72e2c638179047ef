/*
 * Builds a provisioning client from runtime configuration and returns an unavailable client with a
 * reason code instead of throwing. The Configured case wires the shared signer, persistence and
 * clock into a DeviceProvisioner. It adds a transport for the redemption endpoint, a P-256
 * certificate verifier and the configuration's trust snapshot.
 */
package com.selsatia.dmr.core.identity

class DeviceProvisioningClientFactory(
    private val signer: DeviceIdentitySigner,
    private val transportFactory: ProvisioningTransportFactory,
    private val persistence: DeviceIdentityPersistence,
    private val clock: IdentityClock
) {
    fun create(configuration: ProvisioningRuntimeConfiguration): DeviceProvisioningClient {
        return when (configuration) {
            ProvisioningRuntimeConfiguration.Unconfigured ->
                UnavailableDeviceProvisioningClient("PROVISIONING_OWNER_CONFIGURATION_REQUIRED")
            is ProvisioningRuntimeConfiguration.Configured -> {
                // Any exception from transport creation becomes an unavailable client rather than
                // escaping create.
                val transport = try {
                    transportFactory.create(configuration.redemptionEndpoint)
                } catch (_: Exception) {
                    return UnavailableDeviceProvisioningClient("PROVISIONING_TRANSPORT_NOT_INSTALLED")
                }
                ReadyDeviceProvisioningClient(
                    DeviceProvisioner(
                        signer,
                        transport,
                        persistence,
                        SignedDeviceCertificateVerifier(P256CertificateIssuerVerifier()),
                        configuration.trustSnapshot(),
                        clock
                    )
                )
            }
        }
    }
}
