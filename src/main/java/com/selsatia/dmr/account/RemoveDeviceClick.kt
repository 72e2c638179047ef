/*
 * Click handler that passes the captured device's id to onRemoveDevice when invoked.
 */
package com.selsatia.dmr.account

internal class RemoveDeviceClick(
    private val onRemoveDevice: (String) -> Unit,
    private val device: LinkdAccountDevice,
) : () -> Unit {
    override fun invoke() {
        onRemoveDevice(device.id)
    }
}
