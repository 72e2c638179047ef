package com.selsatia.dmr

import androidx.navigation.NavHostController
import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.Talkgroup

/** Saves a talkgroup and pops the back stack on success. */
suspend fun talkgroupSaveAndNavigate(
    talkgroup: Talkgroup,
    viewModel: AppViewModel,
    navController: NavHostController,
): EditorSaveResult =
    saveAndNavigateOnSuccess(talkgroup, talkgroupSaveFunction(viewModel)) {
        // Leaves this screen; popBackStack does nothing and returns false when no earlier
        // destination remains.
        navController.popBackStack()
    }
