/*
 * Flags whether admin actions are on and which roster roles they require.
 */
package com.selsatia.dmr.core.model

data class LinkdAdminActionsCapability(
    val enabled: Boolean,
    val requiresGroupRole: Set<LinkdRosterRole>,
)
