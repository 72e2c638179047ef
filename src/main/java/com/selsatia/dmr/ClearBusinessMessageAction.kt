/*
 * Exposes AccountViewModel.clearBusinessMessage to callers as a no-argument function value.
 */
package com.selsatia.dmr

internal class ClearBusinessMessageAction(private val viewModel: com.selsatia.dmr.account.AccountViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearBusinessMessage()
}
