package com.selsatia.dmr.account

// Maps a lazy-list index to the content type of the item at that index.
class ItemContentTypeLookup2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return invoke((p1 as Number).toInt())
    }

    /**
     * The index must lie within items, or the list access throws.
     */
    fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
