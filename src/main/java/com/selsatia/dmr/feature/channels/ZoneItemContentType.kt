package com.selsatia.dmr.feature.channels

private class ZoneItemContentType(
    private val contentType: (ChannelZoneChoice) -> Any?,
    private val items: List<ChannelZoneChoice>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items, or this throws.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
