/*
 * Wraps cycleCj1BluetoothAudioRoute on AppViewModel as a no-argument callback object.
 */
package com.selsatia.dmr

internal class CycleCj1BluetoothAudioRouteRef(
    private val viewModel: AppViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.cycleCj1BluetoothAudioRoute()
    }
}
