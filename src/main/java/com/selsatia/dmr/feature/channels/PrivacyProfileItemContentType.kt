package com.selsatia.dmr.feature.channels

private class PrivacyProfileItemContentType(
    private val contentType: (Pair<Long, String>) -> Any?,
    private val items: List<Pair<Long, String>>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or this throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
