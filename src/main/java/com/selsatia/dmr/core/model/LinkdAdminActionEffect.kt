/*
 * Sealed family of outcomes for admin actions, so a when over LinkdAdminActionEffect must cover
 * every variant; each reports what changed through flags or counts of revoked cellular
 * connections.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

sealed interface LinkdAdminActionEffect {
    data class Removed(val membershipRemoved: Boolean) : LinkdAdminActionEffect

    data class Suspended(
        val suspendedUntil: Instant,
        val cellularConnectionsRevoked: Int,
    ) : LinkdAdminActionEffect

    data class CellularRevoked(val cellularConnectionsRevoked: Int) : LinkdAdminActionEffect

    data class Banned(
        val membershipRemoved: Boolean,
        val banned: Boolean,
        val cellularConnectionsRevoked: Int,
    ) : LinkdAdminActionEffect

    /**
     * Reports ban removal, suspension clearing and membership restoration as separate flags.
     */
    data class Restored(
        val banRemoved: Boolean,
        val suspensionCleared: Boolean,
        val membershipRestored: Boolean,
    ) : LinkdAdminActionEffect
}
