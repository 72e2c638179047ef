/*
 * Passes the contact, the view model's saveContact function and a back-stack pop to
 * saveAndNavigateOnSuccess, and returns its save result.
 */
package com.selsatia.dmr

import androidx.navigation.NavHostController
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.EditorSaveResult

internal suspend fun saveContactAndNavigate(
    contact: Contact,
    viewModel: AppViewModel,
    navController: NavHostController,
): EditorSaveResult = saveAndNavigateOnSuccess(
    contact,
    viewModel.saveContactReference(),
    { navController.popBackStack() },
)
