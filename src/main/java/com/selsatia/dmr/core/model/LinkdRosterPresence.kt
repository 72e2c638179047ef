/*
 * Presence status with an optional last-seen Instant that may be null.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

data class LinkdRosterPresence(
    val status: LinkdPresenceStatus,
    val lastSeenAt: Instant?,
)
