/*
 * Passes the list, the view model's saveRxGroup function and a back-stack pop to
 * saveAndNavigateOnSuccess, and returns its save result.
 */
package com.selsatia.dmr

import androidx.navigation.NavHostController
import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.RxGroupList

internal suspend fun saveRxGroupAndNavigate(
    list: RxGroupList,
    viewModel: AppViewModel,
    navController: NavHostController,
): EditorSaveResult = saveAndNavigateOnSuccess(
    list,
    viewModel.saveRxGroupReference(),
    { navController.popBackStack() },
)
