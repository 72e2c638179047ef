/*
 * A suspending invokable wrapper that calls AppViewModel.refreshDiagnostics when it is run from a
 * coroutine.
 */
package com.selsatia.dmr

import kotlinx.coroutines.CoroutineScope

private class RefreshDiagnosticsEffect(
    private val viewModel: AppViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) = viewModel.refreshDiagnostics()
}
