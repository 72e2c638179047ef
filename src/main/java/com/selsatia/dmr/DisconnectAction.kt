/*
 * Exposes AppViewModel.disconnect as a no-argument function value visible only in this file.
 */
package com.selsatia.dmr

private class DisconnectAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() = viewModel.disconnect()
}
