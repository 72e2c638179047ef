/*
 * Picks the neighbouring channel in the zone's sorted order, optionally favourites only, for one
 * knob step.
 */
package com.selsatia.dmr.input

import com.selsatia.dmr.core.model.RadioChannel

/**
 * Selects the next CJ-1 knob channel. Ordering is constrained to the current zone.
 */
fun nextCj1ChannelForKnob(
    channels: List<RadioChannel>,
    currentChannelId: String?,
    zoneId: String?,
    direction: Cj1TopKnobDirection,
    wrapAround: Boolean = true,
    favoritesOnly: Boolean = false,
): RadioChannel? {
    val safeZoneId = zoneId ?: return null
    val zoneChannels = orderedCj1ChannelsForZone(channels, safeZoneId).filter {
        !favoritesOnly || it.favorite
    }
    // With zero or one candidate there is nowhere to move, so null is returned.
    if (zoneChannels.size <= 1) return null

    val currentIndex = zoneChannels.indexOfFirst { it.id == currentChannelId }
    val nextIndex = when {
        currentIndex < 0 -> if (direction == Cj1TopKnobDirection.NEXT) 0 else zoneChannels.lastIndex
        // floorMod keeps the index in range, e.g. index 0 stepped by -1 over 3 channels gives 2.
        wrapAround -> Math.floorMod(currentIndex + direction.delta, zoneChannels.size)
        else -> (currentIndex + direction.delta).takeIf { it in zoneChannels.indices } ?: return null
    }

    return zoneChannels[nextIndex]
}
