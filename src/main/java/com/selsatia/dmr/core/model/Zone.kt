/*
 * Holds a named, positioned zone with an optional default channel; both timestamps default to
 * construction time.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

data class Zone(
    val id: String,
    val name: String,
    val position: Int,
    val defaultChannelId: String? = null,
    val createdAt: Instant = Instant.now(),
    val updatedAt: Instant = Instant.now(),
)
