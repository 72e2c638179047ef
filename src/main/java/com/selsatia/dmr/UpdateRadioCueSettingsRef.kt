/*
 * Wraps updateRadioCueSettings as a one-argument callback that passes the settings straight to
 * AppViewModel.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.RadioCueSettings

internal class UpdateRadioCueSettingsRef(
    private val viewModel: AppViewModel
) : Function1<RadioCueSettings, Unit> {
    override fun invoke(settings: RadioCueSettings) {
        viewModel.updateRadioCueSettings(settings)
    }
}
