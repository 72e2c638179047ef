package com.selsatia.dmr.account

// Maps a lazy-list index to the content type of the item at that index.
class ItemContentTypeLookup2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return invoke((index as Number).toInt())
    }

    /**
     * The index must lie within items, or the list access throws.
     */
    fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
