/*
 * Immutable record of one device linked to an account; badge, verification and capability fields
 * default to unknown, false or empty when not supplied.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdDeviceBadge
import com.selsatia.dmr.core.model.LinkdDeviceCapability

/**
 * Timestamps stay as raw strings, and deviceType and deviceBadge share one enum type.
 */
data class LinkdAccountDevice(
    val id: String,
    val installationId: String,
    val name: String,
    val platform: String,
    val appVersion: String?,
    val lastSeenAt: String,
    val createdAt: String,
    val current: Boolean,
    val deviceType: LinkdDeviceBadge = LinkdDeviceBadge.UNKNOWN,
    val deviceBadge: LinkdDeviceBadge = LinkdDeviceBadge.UNKNOWN,
    val deviceBadgeVerified: Boolean = false,
    val capabilities: Set<LinkdDeviceCapability> = emptySet(),
)
