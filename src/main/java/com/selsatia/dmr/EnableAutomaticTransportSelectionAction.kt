/*
 * Exposes AppViewModel.enableAutomaticTransportSelection as a no-argument function value visible
 * only here.
 */
package com.selsatia.dmr

private class EnableAutomaticTransportSelectionAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() = viewModel.enableAutomaticTransportSelection()
}
