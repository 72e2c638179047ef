/*
 * Immutable roster group record; its restricted subjects default to an empty list when omitted.
 */
package com.selsatia.dmr.core.model

data class LinkdRosterGroup(
    val id: String,
    val name: String,
    val role: LinkdRosterRole,
    val permissions: LinkdRosterPermissions,
    val restrictedSubjects: List<LinkdRestrictedSubject> = emptyList(),
)
