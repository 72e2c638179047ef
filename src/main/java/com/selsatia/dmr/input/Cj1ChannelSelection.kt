package com.selsatia.dmr.input

import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.Zone

/**
 * Channel order within a zone: position, then name, then channel identity.
 */
internal val cj1ChannelOrder: Comparator<RadioChannel> =
    compareBy({ it.position }, { it.name }, { it.id })

/**
 * Keeps only channels of the given zone, in the order set by cj1ChannelOrder.
 */
internal fun orderedCj1ChannelsForZone(
    channels: List<RadioChannel>,
    zoneId: String,
): List<RadioChannel> {
    return channels
        .asSequence()
        .filter { it.zoneId == zoneId }
        .sortedWith(cj1ChannelOrder)
        .toList()
}

/**
 * Restores the channel explicitly selected by the user before falling back to
 * the active zone.
 */
fun restoreCj1Channel(
    channels: List<RadioChannel>,
    zones: List<Zone>,
    persistedChannelId: String?,
    selectedZoneId: String?,
): RadioChannel? {
    // The persisted channel counts only if it still exists in the channel list.
    val persistedChannel = persistedChannelId?.let { id -> channels.firstOrNull { it.id == id } }
    // The persisted channel's own zone wins over selectedZoneId. With neither, the first zone is
    // used.
    val zone = persistedChannel
        ?.let { channel -> zones.firstOrNull { it.id == channel.zoneId } }
        ?: zones.firstOrNull { it.id == selectedZoneId }
        ?: zones.firstOrNull()
    // If the zone's default channel is not in the list, fall back to its first ordered channel.
    // Returns null when there are no zones and no persisted channel.
    return persistedChannel
    ?: zone?.defaultChannelId?.let { channelId -> channels.firstOrNull { it.id == channelId } }
    ?: zone?.let { orderedCj1ChannelsForZone(channels, it.id).firstOrNull() }
}
