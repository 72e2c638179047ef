/*
 * Wraps updateCj1DisplayMode as a one-argument callback that forwards the chosen mode to
 * AppViewModel.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Cj1DisplayMode

internal class UpdateCj1DisplayModeRef(
    private val viewModel: AppViewModel
) : Function1<Cj1DisplayMode, Unit> {
    override fun invoke(mode: Cj1DisplayMode) {
        viewModel.updateCj1DisplayMode(mode)
    }
}
