/*
 * Holds provisioning limits, currently a single cap on how far ahead a QR may stay valid, in
 * milliseconds.
 */
package com.selsatia.dmr.core.identity

data class DeviceProvisioningPolicy(
    // 24 hours
    val maximumQrFutureLifetimeMs: Long = 86_400_000L
)
