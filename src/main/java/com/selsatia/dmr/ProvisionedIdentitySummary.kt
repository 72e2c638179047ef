/*
 * Carries a read-only snapshot of a provisioned radio identity, for display alongside provisioning
 * state.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.identity.DeviceRole
import java.time.Instant

data class ProvisionedIdentitySummary(
    val radioId: Int,
    val alias: String,
    val role: DeviceRole,
    val authorizedTalkgroupCount: Int,
    val expiresAt: Instant,
    val revoked: Boolean,
)
