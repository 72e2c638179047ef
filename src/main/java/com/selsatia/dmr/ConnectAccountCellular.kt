/*
 * Runs a cellular connect through the coordinator and hands it four callbacks. The first acquires
 * a service generation. The second revalidates the selected talkgroup. The third checks that the
 * request's activity generation, selection and service generation are still current. The fourth
 * arms and selects the cellular transport with the receipt's context and talkgroup. The
 * acquisition is recorded outside the coordinator, and only a Dispatched result keeps it. A
 * Rejected result posts its message through the app view model.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountCellularConnectAuthorizationReceipt
import com.selsatia.dmr.account.AccountCellularConnectCoordinator
import com.selsatia.dmr.account.AccountCellularConnectRequest
import com.selsatia.dmr.account.AccountCellularConnectResult
import com.selsatia.dmr.account.AccountViewModel

internal suspend fun connectAccountCellular(
    coordinator: AccountCellularConnectCoordinator,
    request: AccountCellularConnectRequest,
    viewModel: AppViewModel,
    activityGeneration: VisibleActivityGeneration,
    accountViewModel: AccountViewModel,
) {
    // Set only inside the acquire callback, so it stays null if the coordinator never calls that
    // callback or the acquire returns null.
    var acquisition: AccountCellularServiceGenerationAcquisition? = null
    var dispatched = false
    try {
        val result = coordinator.connect(
            request,
            {
                // Passes the acquired generation on, or null when nothing was acquired.
                viewModel.acquireAccountCellularServiceGenerationUnconditionally().also {
                    acquisition = it
                }?.serviceGeneration
            },
            { snapshot -> accountViewModel.revalidateSelectedTalkgroupForCellularConnect(snapshot) },
            { serviceGeneration: Long? ->
                activityGeneration.accepts(request.activityGeneration) &&
                    accountViewModel.acceptsCellularConnectSelection(request.selection) &&
                    // A missing generation is accepted; otherwise it must be positive and still current.
                    (serviceGeneration == null ||
                        serviceGeneration > 0L && viewModel.radioServiceGeneration.value == serviceGeneration)
            },
            { serviceGeneration: Long, receipt: AccountCellularConnectAuthorizationReceipt ->
                viewModel.armAndSelectAccountCellularTransport(
                    serviceGeneration,
                    receipt.authorizationContextId,
                    receipt.canonicalTalkgroupId,
                )
            },
        )
        // If connect throws, this line is never reached and dispatched stays false, so the finally
        // block still releases any acquired generation.
        dispatched = result == AccountCellularConnectResult.Dispatched
        when (result) {
            AccountCellularConnectResult.Dispatched,
            AccountCellularConnectResult.AlreadyInFlight,
            -> Unit
            is AccountCellularConnectResult.Rejected -> viewModel.postMessage(result.message)
        }
    } finally {
        // Give back the acquired service generation unless the connect was dispatched.
        if (!dispatched) {
            acquisition?.let(viewModel::releaseUnusedAccountCellularServiceGeneration)
        }
    }
}
