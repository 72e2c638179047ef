/*
 * Adapts AccountViewModel.removeMember into a two-argument function value that takes the talkgroup
 * id and then the target uid.
 */
package com.selsatia.dmr

internal class RemoveMemberAction(private val viewModel: com.selsatia.dmr.account.AccountViewModel) : (String, String) -> Unit {
    override fun invoke(talkgroupId: String, targetUid: String) =
        viewModel.removeMember(talkgroupId, targetUid)
}
