package com.selsatia.dmr.core.model

import java.time.Instant

data class LinkdMemberRestriction(
    val state: LinkdMemberRestrictionState,
    val suspendedUntil: Instant?
) {
    /**
     * A mismatched pair throws IllegalArgumentException, so no inconsistent restriction can be
     * built.
     */
    init {
        // A suspension end time is present exactly when the member is suspended.
        require((state == LinkdMemberRestrictionState.SUSPENDED) == (suspendedUntil != null)) { "RADIO_MEMBER_RESTRICTION_INVALID" }
    }
}
