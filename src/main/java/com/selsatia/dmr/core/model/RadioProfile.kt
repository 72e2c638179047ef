/*
 * Immutable record of a radio's identity, transmit defaults and optional privacy profile link.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

/**
 * copy() keeps both original timestamps unless updatedAt is passed explicitly.
 */
data class RadioProfile(
    val id: String,
    val name: String,
    val radioId: Int,
    val callsign: String,
    val defaultPower: PowerLevel = PowerLevel.HIGH,
    val defaultColorCode: Int = 1,
    val defaultSlot: Int = 1,
    val privacyProfileId: String? = null,
    val createdAt: Instant = Instant.now(),
    val updatedAt: Instant = Instant.now(),
)
