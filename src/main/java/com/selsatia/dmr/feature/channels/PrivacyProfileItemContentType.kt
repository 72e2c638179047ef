package com.selsatia.dmr.feature.channels

private class PrivacyProfileItemContentType(
    private val contentType: (Pair<Long, String>) -> Any?,
    private val items: List<Pair<Long, String>>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items, or this throws.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
