package com.selsatia.dmr.feature.channels

// Default content type: every item shares the same (null) type.
private object PrivacyProfileItemNullContentType : (Pair<Long, String>) -> Nothing? {
    /**
     * The profile pair is ignored, so the result never varies by item.
     */
    override fun invoke(p1: Pair<Long, String>) = null
}
