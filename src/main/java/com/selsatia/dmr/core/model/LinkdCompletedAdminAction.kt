/*
 * Records a finished admin action with its idempotency key, target user, effect and timestamp.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

data class LinkdCompletedAdminAction(
    val id: String,
    val idempotencyKey: String,
    val action: LinkdAdminActionType,
    val targetUserId: String,
    val effect: LinkdAdminActionEffect,
    val createdAt: Instant,
)
