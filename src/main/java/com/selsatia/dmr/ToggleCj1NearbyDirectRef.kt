/*
 * Wraps toggleCj1NearbyDirect on AppViewModel as a no-argument callback object.
 */
package com.selsatia.dmr

internal class ToggleCj1NearbyDirectRef(
    private val viewModel: AppViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleCj1NearbyDirect()
    }
}
