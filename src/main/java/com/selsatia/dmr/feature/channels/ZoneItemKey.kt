/*
 * Maps a lazy-list index to the key of the zone choice at that index.
 */
package com.selsatia.dmr.feature.channels

private class ZoneItemKey(
    private val key: (ChannelZoneChoice) -> Long,
    private val items: List<ChannelZoneChoice>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws if index lies outside items.
        return key(items[index])
    }
}
