/*
 * Holds one roster poll result for a group and checks its size and poll-delay limits on
 * construction. activeMembers drops offline members and sorts the rest, and activePreview takes a
 * bounded prefix of that order.
 */
package com.selsatia.dmr.core.model

import java.time.Instant
import java.util.Locale

data class LinkdRadioRosterSnapshot(
    val snapshotAt: Instant,
    val pollAfterMillis: Long,
    val group: LinkdRosterGroup,
    val members: List<LinkdRosterMember>
) {
    init {
        require(pollAfterMillis >= MINIMUM_ROSTER_POLL_MILLIS) { "RADIO_ROSTER_POLL_INTERVAL_INVALID" }
        require(members.size <= MAXIMUM_ROSTER_MEMBERS) { "RADIO_ROSTER_TOO_LARGE" }
        // The restricted subjects share the same 250 cap as the members.
        require(group.restrictedSubjects.size <= MAXIMUM_ROSTER_MEMBERS) {
            "RADIO_RESTRICTED_SUBJECTS_TOO_LARGE"
        }
    }

    // Online members: talking first, then by lowercase display name, then by radio id.
    fun activeMembers(): List<LinkdRosterMember> =
        members
            .asSequence()
            .filter { member -> member.presence.status != LinkdPresenceStatus.OFFLINE }
            .sortedWith(
                compareByDescending<LinkdRosterMember> {
                    // Sorting descending on a boolean puts true first, so a talking "Zed" comes
                    // before an idle "amy".
                    it.talkState == LinkdTalkState.TALKING
                }.thenBy { it.identity.displayName.lowercase(Locale.ROOT) }
                    .thenBy { it.identity.linkdRadioId }
            )
            .toList()

    fun activePreview(
        limit: Int = DEFAULT_ACTIVE_PREVIEW_LIMIT
    ): List<LinkdRosterMember> {
        // Out-of-range limits are clamped rather than rejected: -3 gives an empty list, and 20
        // gives at most 8 members.
        val safeLimit = limit.coerceIn(0, MAXIMUM_ACTIVE_PREVIEW_LIMIT)
        return activeMembers().take(safeLimit)
    }

    companion object {
        const val MAXIMUM_ROSTER_MEMBERS: Int = 250
        const val MINIMUM_ROSTER_POLL_MILLIS: Long = 5_000
        const val DEFAULT_ACTIVE_PREVIEW_LIMIT: Int = 4
        const val MAXIMUM_ACTIVE_PREVIEW_LIMIT: Int = 8
    }
}
