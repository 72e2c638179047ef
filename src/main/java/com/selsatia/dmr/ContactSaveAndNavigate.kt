package com.selsatia.dmr

import androidx.navigation.NavHostController
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.EditorSaveResult

/** Saves a contact and pops the back stack on success. */
suspend fun contactSaveAndNavigate(
    contact: Contact,
    viewModel: AppViewModel,
    navController: NavHostController,
): EditorSaveResult =
    saveAndNavigateOnSuccess(contact, contactSaveFunction(viewModel)) {
        // Leaves this screen; popBackStack does nothing and returns false when no earlier
        // destination remains.
        navController.popBackStack()
    }
