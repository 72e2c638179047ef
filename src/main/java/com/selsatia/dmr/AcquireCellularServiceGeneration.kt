/*
 * Acquires a cellular service generation through the app view model, passing a predicate that
 * accepts only while the request matches the visible activity generation and the account's current
 * connect selection.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountCellularConnectRequest
import com.selsatia.dmr.account.AccountViewModel
import kotlin.jvm.internal.Ref

private suspend fun acquireCellularServiceGeneration(
    viewModel: AppViewModel,
    activityGeneration: VisibleActivityGeneration,
    request: AccountCellularConnectRequest,
    accountViewModel: AccountViewModel,
    serviceAcquisition: Ref.ObjectRef<AccountCellularServiceGenerationAcquisition?>
): Long? {
    val acquisition = viewModel.acquireAccountCellularServiceGeneration {
        activityGeneration.accepts(request.activityGeneration) &&
            accountViewModel.acceptsCellularConnectSelection(request.selection)
    }
    // Stored before returning, even when null, so the caller's reference reflects this attempt.
    serviceAcquisition.element = acquisition
    return acquisition?.serviceGeneration
}
