/*
 * Orders roster roles by authority, owner above admin above moderator above member; equal roles
 * never outrank each other.
 */
package com.selsatia.dmr.core.model

fun LinkdRosterRole.outranks(target: LinkdRosterRole): Boolean = authorityRank > target.authorityRank

private val LinkdRosterRole.authorityRank: Int
    get() = when (this) {
        LinkdRosterRole.OWNER -> 4
        LinkdRosterRole.ADMIN -> 3
        LinkdRosterRole.MODERATOR -> 2
        LinkdRosterRole.MEMBER -> 1
    }
