/*
 * Wraps toggleCj1BluetoothPttPolicy on AppViewModel as a no-argument callback object.
 */
package com.selsatia.dmr

internal class ToggleCj1BluetoothPttPolicyRef(
    private val viewModel: AppViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleCj1BluetoothPttPolicy()
    }
}
