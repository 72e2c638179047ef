/*
 * Validates an invitation request against the caller's selected talkgroup role and sends it with a
 * trimmed email. On success it clears the busy flag and posts a sharing notice.
 */
package com.selsatia.dmr.account

internal suspend fun createInviteAction(
    session: AccountSession,
    email: String,
    role: LinkdTalkgroupRole,
    expiresInHours: Int,
    maxUses: Int,
    repository: ProductionAccountRepository,
    talkgroupId: String,
): LinkdTalkgroupInvite {
    require(email.isNotBlank()) { "Enter the invited member’s email address." }
    require(maxUses == 1) { "Beta invitations are one-use only." }
    val selectedRole = repository.requireSelectedTalkgroupRole(talkgroupId)
    // A failure here raises IllegalStateException, because it depends on the caller's current role
    // rather than on the arguments.
    check(invitableRoles(selectedRole).contains(role)) {
        "Your group role cannot invite someone with that role."
    }
    return repository.api.createInvite(
        sessionToken = session.token,
        talkgroupId = talkgroupId,
        email = email.trim(),
        role = role,
        expiresInHours = expiresInHours,
        maxUses = maxUses,
    ).also {
        // Runs only if createInvite returns.
        repository.mutableState.value = repository.mutableState.value.copy(
            busy = false,
            notice = "Invitation created. Share it only with the intended person.",
        )
    }
}
