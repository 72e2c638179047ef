/*
 * Exposes AppViewModel.validateActiveChannel as a no-argument function value visible only in this
 * file.
 */
package com.selsatia.dmr

private class ValidateActiveChannelAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() = viewModel.validateActiveChannel()
}
