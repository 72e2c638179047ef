/*
 * Exposes AccountViewModel.refreshBusiness to callers as a no-argument function value.
 */
package com.selsatia.dmr

internal class RefreshBusinessAction(private val viewModel: com.selsatia.dmr.account.AccountViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshBusiness()
}
