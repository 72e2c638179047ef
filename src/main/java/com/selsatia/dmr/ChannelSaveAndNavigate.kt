package com.selsatia.dmr

import androidx.navigation.NavHostController
import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.RadioChannel

/** Saves a channel and pops the back stack on success. */
suspend fun channelSaveAndNavigate(
    channel: RadioChannel,
    viewModel: AppViewModel,
    navController: NavHostController,
): EditorSaveResult =
    saveAndNavigateOnSuccess(channel, saveChannelRef(viewModel)) {
        // Leaves this screen; popBackStack does nothing and returns false when no earlier
        // destination remains.
        navController.popBackStack()
    }
