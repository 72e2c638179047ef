/*
 * Validates the input and tears down cellular authorization and presence for the current
 * selection. It then creates the talkgroup, refetches the lists, swaps the state and publishes the
 * new selection.
 */
package com.selsatia.dmr.account

/**
 * Creates a talkgroup from the trimmed name and description, then selects it
 * and loads its members.
 */
internal suspend fun createTalkgroupAction(
    session: AccountSession,
    name: String,
    description: String?,
    repository: ProductionAccountRepository,
) {
    // Length is measured after trimming, so "  a " fails at 1 character.
    require(name.trim().length in 2..80) { "Talkgroup name must be 2–80 characters." }
    require(description == null || description.trim().length <= 300) {
        "Talkgroup description must be 300 characters or fewer."
    }
    repository.revokeCellularAuthorization()
    // Presence is cleared for the old selection, read before the state is replaced below.
    repository.clearPresenceBeforeAccountTransition(
        session = session,
        talkgroupId = repository.mutableState.value.selectedTalkgroupId,
    )
    val created = repository.api.createTalkgroup(
        sessionToken = session.token,
        name = name.trim(),
        description = description?.trim(),
    )

    val talkgroups = repository.api.listTalkgroups(session.token)
    val members = repository.api.listMembers(session.token, created.id)
    repository.mutableState.value = repository.mutableState.value.withoutRadioExperience().copy(
        busy = false,
        talkgroups = talkgroups,
        selectedTalkgroupId = created.id,
        members = members,
        notice = "${created.name} created.",
    )
    // Published only after the state holds the new selection.
    repository.publishSelection(session)
}
