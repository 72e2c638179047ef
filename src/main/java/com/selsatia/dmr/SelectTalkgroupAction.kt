/*
 * Adapts AccountViewModel.selectTalkgroup into a one-argument function value that takes the
 * talkgroup id.
 */
package com.selsatia.dmr

internal class SelectTalkgroupAction(private val viewModel: com.selsatia.dmr.account.AccountViewModel) : (String) -> Unit {
    override fun invoke(talkgroupId: String) = viewModel.selectTalkgroup(talkgroupId)
}
