/*
 * Wraps AppViewModel.applyActiveChannel as a no-argument callback object for callers.
 */
package com.selsatia.dmr

internal class ApplyActiveChannelRef(
    private val viewModel: AppViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.applyActiveChannel()
    }
}
