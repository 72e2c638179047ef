/*
 * Exposes AppViewModel.setCurrentChannelEnhancedPrivacyOff as a no-argument function value visible
 * only here.
 */
package com.selsatia.dmr

private class SetCurrentChannelEnhancedPrivacyOffAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() = viewModel.setCurrentChannelEnhancedPrivacyOff()
}
