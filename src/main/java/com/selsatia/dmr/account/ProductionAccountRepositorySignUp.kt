/*
 * Validates the sign-up fields, normalizes them, reads the device registration on the IO
 * dispatcher and calls api.signUp, then opens a session whose message names any joined talkgroup.
 */
package com.selsatia.dmr.account

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProductionAccountRepository.signUpWith(
    email: String,
    linkdId: String,
    displayName: String,
    password: String,
    inviteToken: String
) {
    require(email.isNotBlank()) { "Enter your email address." }
    // The whole string must match, so "ab" fails and "a_1" passes; the check runs before trimming,
    // so padded input is rejected.
    require(linkdId.matches(Regex("[a-z][a-z0-9_]{2,23}"))) {
        "Linkd ID must be 3–24 lowercase letters, numbers, or underscores and start with a letter."
    }
    val normalizedName = displayName.trim()
    require(normalizedName.length in 2..50) { "Display name must be 2–50 characters." }
    require(password.length in 12..128) { "Password must be 12–128 characters." }
    // A blank token becomes null and reaches api.signUp as an empty string; otherwise
    // extractInviteToken parses it.
    val inviteCode = inviteToken.trim()
        .takeIf(String::isNotEmpty)
        ?.let(::extractInviteToken)
    val result = api.signUp(
        inviteCode.orEmpty(),
        email.trim(),
        linkdId.trim(),
        normalizedName,
        password,
        withContext(Dispatchers.IO) {
            installationIdentity.deviceRegistration()
        }
    )
    establishSession(
        result,
        result.joinedTalkgroup?.let { joined ->
            "Account created and ${joined.name} joined."
        } ?: "Account created."
    )
}
