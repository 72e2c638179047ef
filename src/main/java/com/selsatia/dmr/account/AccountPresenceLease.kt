/*
 * Immutable presence status and radio transport, valid until an expiry instant, compared by value.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdPresenceStatus
import com.selsatia.dmr.core.model.LinkdRadioTransport
import java.time.Instant

data class AccountPresenceLease(
    val status: LinkdPresenceStatus,
    val transport: LinkdRadioTransport,
    val expiresAt: Instant,
)
