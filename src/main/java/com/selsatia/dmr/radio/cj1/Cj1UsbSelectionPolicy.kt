/*
 * Picks exactly one USB device for the CJ-1 link under the configured access policy, and throws
 * IllegalStateException instead of guessing. Unconfigured always fails. VerifiedHardware keeps
 * only allowlisted devices and uses the policy's baud rate. ControlledLabDiscovery accepts the
 * single discovered device, uses the candidate baud rate and marks the selection as lab discovery.
 */
package com.selsatia.dmr.radio.cj1

internal object Cj1UsbSelectionPolicy {
    fun select(
        discoveredDevices: List<Cj1UsbDeviceId>,
        configuration: Cj1UsbConfiguration,
    ): Cj1UsbSelection = when (val policy = configuration.accessPolicy) {
        Cj1UsbAccessPolicy.Unconfigured ->
            error("CJ-1 USB is disabled because no hardware-verified VID/PID and baud rate are configured.")
        is Cj1UsbAccessPolicy.VerifiedHardware -> {
            // Duplicates are kept, so the same id listed twice counts as multiple matches and is
            // rejected.
            val matches = discoveredDevices.filter { it in policy.allowedDevices }
            when {
                matches.isEmpty() ->
                    error("No USB serial device matches the hardware-verified CJ-1 VID/PID allowlist.")
                matches.size != 1 ->
                    error("Multiple USB serial devices match the hardware-verified CJ-1 VID/PID allowlist; refusing to choose one.")
                else -> Cj1UsbSelection(
                    deviceId = matches.single(),
                    baudRate = policy.baudRate,
                    controlledLabDiscovery = false,
                )
            }
        }
        is Cj1UsbAccessPolicy.ControlledLabDiscovery -> when {
            // There is no allowlist check on this path; the device count alone decides, so any
            // lone serial device is selected.
            discoveredDevices.isEmpty() -> error("Controlled CJ-1 lab discovery found no compatible USB serial device.")
            discoveredDevices.size != 1 -> error(
                "Controlled CJ-1 lab discovery found multiple USB serial devices; refusing to guess which device controls RF.",
            )
            else -> Cj1UsbSelection(
                deviceId = discoveredDevices.single(),
                baudRate = policy.candidateBaudRate,
                controlledLabDiscovery = true,
            )
        }
    }
}
