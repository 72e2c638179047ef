/*
 * Exposes AppViewModel.selectCj1RfTransport as a no-argument function value visible only in this
 * file.
 */
package com.selsatia.dmr

private class SelectCj1RfTransportAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() = viewModel.selectCj1RfTransport()
}
