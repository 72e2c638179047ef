/*
 * Adapts AppViewModel.updateAiSettings into a function value that takes an AiFeatureSettings value
 * and passes it straight through.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.AiFeatureSettings

private class UpdateAiSettingsAction(
    private val viewModel: AppViewModel
) : (AiFeatureSettings) -> Unit {
    override fun invoke(settings: AiFeatureSettings) = viewModel.updateAiSettings(settings)
}
