/*
 * Exposes AppViewModel.reconnect as a no-argument function value visible only in this file.
 */
package com.selsatia.dmr

private class ReconnectAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() = viewModel.reconnect()
}
