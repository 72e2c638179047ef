/*
 * Three USB access states: unconfigured, discovery with only a candidate baud rate, or a fixed
 * baud rate limited to listed devices.
 */
package com.selsatia.dmr.radio.cj1

/**
 * Governs access to the USB path.
 */
sealed interface Cj1UsbAccessPolicy {
    data object Unconfigured : Cj1UsbAccessPolicy

    data class ControlledLabDiscovery(val candidateBaudRate: Int) : Cj1UsbAccessPolicy

    data class VerifiedHardware(
        val baudRate: Int,
        val allowedDevices: Set<Cj1UsbDeviceId>,
    ) : Cj1UsbAccessPolicy
}
