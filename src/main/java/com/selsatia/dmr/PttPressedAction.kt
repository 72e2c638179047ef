/*
 * Exposes AppViewModel.onPttPressed as a no-argument function value visible only in this file.
 */
package com.selsatia.dmr

private class PttPressedAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() = viewModel.onPttPressed()
}
