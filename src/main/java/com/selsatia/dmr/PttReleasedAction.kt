/*
 * Exposes AppViewModel.onPttReleased as a no-argument function value visible only in this file.
 */
package com.selsatia.dmr

private class PttReleasedAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() = viewModel.onPttReleased()
}
