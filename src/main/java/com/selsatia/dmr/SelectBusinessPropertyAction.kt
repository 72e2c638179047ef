/*
 * Adapts AccountViewModel.selectBusinessProperty into a two-argument function value that takes the
 * property first and then the talkgroup id.
 */
package com.selsatia.dmr

internal class SelectBusinessPropertyAction(private val viewModel: com.selsatia.dmr.account.AccountViewModel) : (String, String) -> Unit {
    override fun invoke(property: String, talkgroupId: String) =
        viewModel.selectBusinessProperty(property, talkgroupId)
}
