/*
 * Adapts AppViewModel.setEnhancedPrivacyEncryptedTransmitEnabled into a function value that takes
 * the enabled flag and passes it through unchanged.
 */
package com.selsatia.dmr

private class SetEnhancedPrivacyEncryptedTransmitEnabledAction(
    private val viewModel: AppViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) =
        viewModel.setEnhancedPrivacyEncryptedTransmitEnabled(enabled)
}
