/*
 * Immutable device record holding its badge type, capability set and last-seen time, with badge
 * verification defaulting to false.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

data class LinkdActiveDevice(
    val id: String,
    val type: LinkdDeviceBadge,
    val capabilities: Set<LinkdDeviceCapability>,
    val lastSeenAt: Instant,
    val deviceBadgeVerified: Boolean = false,
)
