/*
 * Returns the app view model's suspending saveChannel, bound to that instance; the caller gets its
 * EditorSaveResult.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.RadioChannel

internal fun saveChannelRef(
    viewModel: AppViewModel
): suspend (RadioChannel) -> EditorSaveResult = viewModel::saveChannel
