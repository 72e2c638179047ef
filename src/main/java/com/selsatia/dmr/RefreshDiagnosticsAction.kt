/*
 * Exposes AppViewModel.refreshDiagnostics as a no-argument function value visible only in this
 * file.
 */
package com.selsatia.dmr

private class RefreshDiagnosticsAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refreshDiagnostics()
}
