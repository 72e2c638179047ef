/*
 * Holds the current floor-lease talker for a group; construction throws unless transport is
 * cellular and expiry is strictly after acquisition, so zero-length leases fail.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

data class LinkdCurrentTalker(
    val floorLeaseId: String,
    val identity: LinkdRadioIdentity,
    val role: LinkdRosterRole,
    val deviceBadge: LinkdDeviceBadge,
    val deviceBadgeVerified: Boolean = false,
    val transport: LinkdRadioTransport,
    val groupId: String,
    val groupName: String,
    val acquiredAt: Instant,
    val expiresAt: Instant
) {
    init {
        require(transport == LinkdRadioTransport.CELLULAR) { "RADIO_LIVE_TRANSPORT_INVALID" }
        require(expiresAt.isAfter(acquiredAt)) { "RADIO_LIVE_FLOOR_EXPIRY_INVALID" }
    }
}
