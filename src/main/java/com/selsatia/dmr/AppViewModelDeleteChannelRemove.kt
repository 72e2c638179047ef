/*
 * Deletes the channel given at construction from the repository, using its id, when invoked.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.RadioChannel

internal class AppViewModelDeleteChannelRemove(
    private val viewModel: AppViewModel,
    private val channel: RadioChannel,
) {
    suspend operator fun invoke() {
        viewModel.repository.deleteChannel(channel.id)
    }
}
