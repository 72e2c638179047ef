/*
 * Adapts AppViewModel.useEnhancedPrivacyProfile into a one-argument function value that takes the
 * profile id.
 */
package com.selsatia.dmr

private class UseEnhancedPrivacyProfileAction(
    private val viewModel: AppViewModel
) : (String) -> Unit {
    override fun invoke(profileId: String) =
        viewModel.useEnhancedPrivacyProfile(profileId)
}
