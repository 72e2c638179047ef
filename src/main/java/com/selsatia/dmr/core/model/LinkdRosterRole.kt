/*
 * Fixed set of roster roles; ordinals follow declaration order, with OWNER at zero.
 */
package com.selsatia.dmr.core.model

enum class LinkdRosterRole {
    OWNER,
    ADMIN,
    MODERATOR,
    MEMBER,
}
