/*
 * Immutable roster entry joining a radio identity with role, presence, talk state and device
 * details.
 */
package com.selsatia.dmr.core.model

data class LinkdRosterMember(
    val identity: LinkdRadioIdentity,
    val role: LinkdRosterRole,
    val presence: LinkdRosterPresence,
    val talkState: LinkdTalkState,
    val deviceBadge: LinkdDeviceBadge,
    val deviceBadgeVerified: Boolean = false,
    val activeDevices: List<LinkdActiveDevice> = emptyList(),
    val restriction: LinkdMemberRestriction? = null,
)
