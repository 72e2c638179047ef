/*
 * Joins a business workspace with an invitation token for the given AccountSession. It
 * canonicalizes the token, revokes cellular authorization and clears presence on the previously
 * selected talkgroup. Then it accepts the invitation, reloads talkgroups and members, and replaces
 * the repository state in one assignment before publishing the selection. An API exception
 * propagates before that assignment, so the assignment is skipped.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.business.canonicalBusinessInvitationToken

internal class ProductionAccountRepositoryAcceptBusinessInvitation(
    private val token: String,
    private val repository: ProductionAccountRepository,
) : suspend (AccountSession) -> Unit {

    override suspend fun invoke(session: AccountSession) {
        val invitationToken = canonicalBusinessInvitationToken(token)
        repository.revokeCellularAuthorization()
        val previousTalkgroupId = repository.mutableState.value.selectedTalkgroupId
        repository.clearPresenceBeforeAccountTransition(session, previousTalkgroupId)
        // Acceptance runs only after presence on the old talkgroup has been cleared.
        val acceptance = repository.api.acceptBusinessInvitation(session.token, invitationToken)
        val talkgroups = repository.api.listTalkgroups(session.token)
        // Keep the current selection only while it is still among the listed talkgroups.
        val talkgroupId = repository.mutableState.value.selectedTalkgroupId
            ?.takeIf { selectedId -> talkgroups.any { it.id == selectedId } }
        // When no selection survives, no member request is made and members becomes an empty list.
        val members = talkgroupId?.let { repository.api.listMembers(session.token, it) }.orEmpty()
        // From the previous business state only canCreateOrganization is kept; the organizations,
        // organization and property come from the acceptance response.
        val business = repository.mutableState.value.business
        // The copy is applied to the result of withoutRadioExperience, so the fields set here win
        // over anything it resets; busy is cleared only on this success path.
        repository.mutableState.value = repository.mutableState.value.withoutRadioExperience().copy(
            talkgroups = talkgroups,
            selectedTalkgroupId = talkgroupId,
            members = members,
            business = repository.businessState(
                canCreateOrganization = business.canCreateOrganization,
                organizations = acceptance.organizations,
                selectedOrganizationId = acceptance.organizationId,
                selectedPropertyId = acceptance.propertyId,
                notice = "Business workspace joined.",
            ),
            busy = false,
        )
        // Called only after the new state has been assigned.
        repository.publishSelection(session)
    }
}
