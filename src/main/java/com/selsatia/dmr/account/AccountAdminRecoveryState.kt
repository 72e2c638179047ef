/*
 * Reports recovery status. Only phase and message are required, and the intent details default to
 * null.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdAdminActionType
import java.time.Instant

data class AccountAdminRecoveryState(
    val phase: AccountAdminRecoveryPhase,
    val talkgroupId: String? = null,
    val action: LinkdAdminActionType? = null,
    val targetUserId: String? = null,
    val createdAt: Instant? = null,
    val message: String,
) {
    /**
     * Derived from phase, so only RETRY_REQUIRED reports a retry as available.
     */
    val retryAvailable: Boolean
        get() = phase == AccountAdminRecoveryPhase.RETRY_REQUIRED
}
