package com.selsatia.dmr.feature.channels

private class ZoneItemContentType(
    private val contentType: (ChannelZoneChoice) -> Any?,
    private val items: List<ChannelZoneChoice>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or this throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
