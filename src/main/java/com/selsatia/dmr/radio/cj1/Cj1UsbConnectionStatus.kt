/*
 * A closed set of CJ-1 USB connection states, so a `when` over it can cover every case; only
 * AwaitingPermission, Opening and Connected name a device, and only Connected adds a baud rate and
 * an access level.
 */
package com.selsatia.dmr.radio.cj1

sealed interface Cj1UsbConnectionStatus {
    data object NotScanned : Cj1UsbConnectionStatus
    data object UsbHostUnavailable : Cj1UsbConnectionStatus
    data object NoCompatibleDevice : Cj1UsbConnectionStatus
    data object HardwareConfigurationRequired : Cj1UsbConnectionStatus
    data class AwaitingPermission(val device: Cj1UsbDeviceDescriptor) : Cj1UsbConnectionStatus
    data class Opening(val device: Cj1UsbDeviceDescriptor) : Cj1UsbConnectionStatus
    data class Connected(
        val device: Cj1UsbDeviceDescriptor,
        val baudRate: Int,
        val access: Cj1UsbConnectionAccess,
    ) : Cj1UsbConnectionStatus
    /**
     * Fault carries only a free-text reason and no device.
     */
    data class Fault(val reason: String) : Cj1UsbConnectionStatus
}
