/*
 * Wraps AccountViewModel.acceptBusinessInvitation as a one-argument function value that takes the
 * invite id.
 */
package com.selsatia.dmr

internal class AcceptBusinessInvitationAction(private val viewModel: com.selsatia.dmr.account.AccountViewModel) : (String) -> Unit {
    override fun invoke(inviteId: String) = viewModel.acceptBusinessInvitation(inviteId)
}
