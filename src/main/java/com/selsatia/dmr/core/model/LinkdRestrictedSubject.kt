/*
 * Records a restricted identity with its role and time, and rejects any subject whose role is
 * OWNER.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

data class LinkdRestrictedSubject(
    val identity: LinkdRadioIdentity,
    val role: LinkdRosterRole,
    val restrictedAt: Instant
) {
    init {
        require(role != LinkdRosterRole.OWNER) { "RADIO_OWNER_RESTORE_TARGET_INVALID" }
    }
}
