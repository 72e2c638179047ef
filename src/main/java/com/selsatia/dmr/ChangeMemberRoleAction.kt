/*
 * Adapts AccountViewModel.changeMemberRole into a three-argument function value, so callers pass
 * the talkgroup id, the target uid and the new role, in that order.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.LinkdTalkgroupRole

internal class ChangeMemberRoleAction(private val viewModel: com.selsatia.dmr.account.AccountViewModel) : (String, String, LinkdTalkgroupRole) -> Unit {
    override fun invoke(talkgroupId: String, targetUid: String, role: LinkdTalkgroupRole) =
        viewModel.changeMemberRole(talkgroupId, targetUid, role)
}
