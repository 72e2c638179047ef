package com.selsatia.dmr.feature.channels

// Default content type: every item shares the same (null) type.
private object ZoneItemNullContentType : (ChannelZoneChoice) -> Nothing? {
    /**
     * The zone is ignored, so the result never varies by item.
     */
    override fun invoke(p1: ChannelZoneChoice) = null
}
