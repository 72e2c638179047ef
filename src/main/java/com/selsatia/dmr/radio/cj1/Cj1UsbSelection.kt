/*
 * Carries the chosen device, its baud rate and whether lab discovery picked it.
 */
package com.selsatia.dmr.radio.cj1

data class Cj1UsbSelection(
    val deviceId: Cj1UsbDeviceId,
    val baudRate: Int,
    val controlledLabDiscovery: Boolean,
)
