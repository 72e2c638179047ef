/*
 * Wraps updateProgrammableButtonSettings as a one-argument callback that passes the settings
 * object straight to AppViewModel.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.ProgrammableButtonSettings

internal class UpdateProgrammableButtonSettingsRef(
    private val viewModel: AppViewModel
) : Function1<ProgrammableButtonSettings, Unit> {
    override fun invoke(settings: ProgrammableButtonSettings) {
        viewModel.updateProgrammableButtonSettings(settings)
    }
}
