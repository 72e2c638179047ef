/*
 * Group permissions; allowed admin actions form a set, so duplicates collapse.
 */
package com.selsatia.dmr.core.model

data class LinkdRosterPermissions(
    val canViewManagerDetails: Boolean,
    val allowedAdminActions: Set<LinkdAdminActionType>,
)
