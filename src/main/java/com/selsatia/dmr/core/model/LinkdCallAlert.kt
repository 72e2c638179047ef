/*
 * Immutable call alert from a sender to a target within one group, holding its state and its
 * creation and expiry times; only resolvedAt may be null.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

data class LinkdCallAlert(
    val id: String,
    val groupId: String,
    val sender: LinkdCallAlertParticipant,
    val target: LinkdCallAlertParticipant,
    val state: LinkdCallAlertState,
    val createdAt: Instant,
    val expiresAt: Instant,
    val resolvedAt: Instant?,
)
