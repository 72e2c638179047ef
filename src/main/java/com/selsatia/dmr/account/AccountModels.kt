package com.selsatia.dmr.account

import com.selsatia.dmr.business.talkgroupContexts
import java.net.URI
import java.util.UUID

internal val SHA_256_HEX: Regex = Regex("[a-f0-9]{64}")
private val INVITE_TOKEN: Regex = Regex("[A-Za-z0-9_-]{43}")

/** Roles an actor may grant or transition another member to within a talkgroup. */
fun LinkdTalkgroupRole.invitableRoles(): List<LinkdTalkgroupRole> = when (this) {
    // OWNER appears in no list, so no role can grant or assign ownership.
    LinkdTalkgroupRole.OWNER -> listOf(
        LinkdTalkgroupRole.ADMIN,
        LinkdTalkgroupRole.MODERATOR,
        LinkdTalkgroupRole.MEMBER,
    )
    LinkdTalkgroupRole.ADMIN -> listOf(LinkdTalkgroupRole.MODERATOR, LinkdTalkgroupRole.MEMBER)
    LinkdTalkgroupRole.MODERATOR -> listOf(LinkdTalkgroupRole.MEMBER)
    LinkdTalkgroupRole.MEMBER -> emptyList()
}

fun LinkdTalkgroupRole.canAssignRole(
    targetCurrentRole: LinkdTalkgroupRole,
    requestedRole: LinkdTalkgroupRole,
): Boolean = when (this) {
    // An owner may change any non-owner, but only to a role it can invite, never to OWNER.
    LinkdTalkgroupRole.OWNER -> targetCurrentRole != LinkdTalkgroupRole.OWNER && requestedRole in invitableRoles()
    // An admin may change only moderators and members, and only to moderator or member.
    LinkdTalkgroupRole.ADMIN -> targetCurrentRole in setOf(LinkdTalkgroupRole.MODERATOR, LinkdTalkgroupRole.MEMBER) &&
        requestedRole in invitableRoles()
    else -> false
}

fun LinkdTalkgroupRole.canManageMember(targetRole: LinkdTalkgroupRole): Boolean = when (this) {
    LinkdTalkgroupRole.OWNER -> targetRole != LinkdTalkgroupRole.OWNER
    LinkdTalkgroupRole.ADMIN -> targetRole in setOf(
        LinkdTalkgroupRole.MODERATOR,
        LinkdTalkgroupRole.MEMBER,
    )
    else -> false
}

/**
 * Personal groups stay hidden until the business state has loaded, and groups
 * that belong to a business context are left out.
 */
fun AccountClientState.personalTalkgroupsForPresentation(): List<LinkdCloudTalkgroup> {
    if (!business.loaded) {
        return emptyList()
    }
    val businessGroupIds = business.talkgroupContexts().keys
    return talkgroups.filterNot { it.id in businessGroupIds }
}

/** Returns the talkgroups only once the business state has loaded. */
fun AccountClientState.cellularTalkgroupsForPresentation(): List<LinkdCloudTalkgroup> =
    talkgroups.takeIf { business.loaded } ?: emptyList()

/**
 * All five checks must hold; a null authorization always gives false.
 */
fun businessTalkgroupSelectionReadyForNavigation(
    state: AccountClientState,
    authorization: AccountCellularAuthorization?,
    expectedTalkgroupId: String,
): Boolean =
    state.authentication == AccountAuthenticationState.SIGNED_IN &&
        state.business.loaded &&
        state.business.talkgroupContexts().containsKey(expectedTalkgroupId) &&
        state.selectedTalkgroupId == expectedTalkgroupId &&
        authorization?.talkgroupId == expectedTalkgroupId

// Only the canonical lowercase, hyphenated spelling is accepted; UUID.fromString also parses
// other spellings, such as uppercase, which would not round-trip to the same string.
internal fun isCanonicalUuid(value: String): Boolean =
    runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

/** Checks that a session token has the opaque 43-character URL-safe form. */
fun isValidOpaqueSessionToken(value: String): Boolean =
    value matches Regex("[A-Za-z0-9_-]{43}")

// Accepts either a bare token or an HTTPS signup link carrying the token in its
// "invite=" fragment; other schemes, hosts, ports and URL parts are rejected.
fun extractInviteToken(value: String): String {
    val text = value.trim()
    if (INVITE_TOKEN.matches(text)) return text
    // Parse failures are rethrown as IllegalArgumentException, so callers handle one exception
    // type for every bad link.
    val uri = try { URI(text) } catch (error: Throwable) {
        throw IllegalArgumentException("Invitation link is invalid.", error)
    }
    // -1 means no explicit port was given; 443 is the HTTPS default, so both name the same
    // endpoint.
    val portMatches = when (uri.port) { -1, 443 -> true; else -> false }
    if (
        uri.scheme != "https" ||
        uri.host != "signup.example" ||
        !portMatches ||
        uri.userInfo != null ||
        uri.path != "/signup" ||
        uri.query != null ||
        uri.fragment?.startsWith("invite=") != true
    ) {
        throw IllegalArgumentException("Invitation link must be from signup.example.")
    }
    // The fragment is non-null here because the startsWith check above required it.
    val token = checkNotNull(uri.fragment).removePrefix("invite=")
    // The text after "invite=" must itself be a whole token; anything extra, such as "&x=1", is
    // rejected.
    if (!INVITE_TOKEN.matches(token)) {
        throw IllegalArgumentException("Invitation token is invalid.")
    }
    return token
}
