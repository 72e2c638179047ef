/*
 * Exposes AppViewModel.saveRadioProfile as a suspend function value that returns the view model's
 * EditorSaveResult unchanged.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.RadioProfile

internal class SaveRadioProfileRef(
    private val viewModel: AppViewModel
) : suspend (RadioProfile) -> EditorSaveResult {
    override suspend fun invoke(profile: RadioProfile): EditorSaveResult = viewModel.saveRadioProfile(profile)
}
