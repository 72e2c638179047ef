/*
 * Closed set of admin action kinds, in the declaration order that ordinal and values() follow.
 */
package com.selsatia.dmr.core.model

enum class LinkdAdminActionType {
    REMOVE,
    SUSPEND,
    REVOKE_CELLULAR,
    BAN,
    RESTORE,
}
