/*
 * Exposes AccountViewModel.clearMessage to callers as a no-argument function value.
 */
package com.selsatia.dmr

internal class ClearMessageAction(private val viewModel: com.selsatia.dmr.account.AccountViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearMessage()
}
