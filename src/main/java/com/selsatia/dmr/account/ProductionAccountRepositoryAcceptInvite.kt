/*
 * Joins a talkgroup from an invitation token or link, following the same sequence as the business
 * flow: revoke, clear presence, accept, reload, assign state, publish. Unlike that flow, the
 * joined talkgroup always becomes the selection.
 */
package com.selsatia.dmr.account

internal class ProductionAccountRepositoryAcceptInvite(
    private val token: String,
    private val repository: ProductionAccountRepository,
) : suspend (AccountSession) -> Unit {

    override suspend fun invoke(session: AccountSession) {
        // Blank input fails with IllegalArgumentException before any revoke or API call takes
        // place.
        require(token.isNotBlank()) { "Enter an invitation token or link." }
        val inviteToken = extractInviteToken(token)
        repository.revokeCellularAuthorization()
        val previousTalkgroupId = repository.mutableState.value.selectedTalkgroupId
        repository.clearPresenceBeforeAccountTransition(session, previousTalkgroupId)
        val talkgroup = repository.api.acceptInvite(session.token, inviteToken)
        val talkgroups = repository.api.listTalkgroups(session.token)
        // Members are loaded for the joined talkgroup, not for the earlier selection.
        val members = repository.api.listMembers(session.token, talkgroup.id)
        repository.mutableState.value = repository.mutableState.value.withoutRadioExperience().copy(
            talkgroups = talkgroups,
            selectedTalkgroupId = talkgroup.id,
            members = members,
            busy = false,
            notice = "${talkgroup.name} joined.",
        )
        repository.publishSelection(session)
    }
}
