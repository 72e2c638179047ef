/*
 * Immutable talkgroup record that pairs a numeric talkgroup id with its priority and its
 * transport, membership, privacy and authorization policies.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

/**
 * createdAt and updatedAt each call Instant.now() separately, so their defaults can differ
 * slightly, and copy() keeps both unless they are passed in.
 */
data class Talkgroup(
    val id: String,
    val talkgroupId: Int,
    val name: String,
    val description: String = "",
    val priority: TalkgroupPriority = TalkgroupPriority.ROUTINE,
    val emergencyPriority: Boolean = false,
    val allowedTransports: Set<TalkgroupTransport>,
    val memberPolicy: TalkgroupMemberPolicy = TalkgroupMemberPolicy.LOCAL_CONFIGURATION,
    val privacyPolicy: TalkgroupPrivacyPolicy,
    val scanEnabled: Boolean = true,
    val authorization: TalkgroupAuthorization = TalkgroupAuthorization.LOCAL_OFFLINE,
    val createdAt: Instant = Instant.now(),
    val updatedAt: Instant = Instant.now()
)
