/*
 * Adapts AccountViewModel.revokeInvite into a function value that takes the whole
 * LinkdTalkgroupInvite object rather than just an id.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.LinkdTalkgroupInvite

internal class RevokeInviteAction(private val viewModel: com.selsatia.dmr.account.AccountViewModel) : (LinkdTalkgroupInvite) -> Unit {
    override fun invoke(invite: LinkdTalkgroupInvite) = viewModel.revokeInvite(invite)
}
