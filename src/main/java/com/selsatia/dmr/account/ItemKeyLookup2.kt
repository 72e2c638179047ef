package com.selsatia.dmr.account

// Maps a lazy-list index to the key of the item at that index.
class ItemKeyLookup2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * A non-Number p1 throws ClassCastException; fractional numbers are truncated by toInt.
     */
    override fun invoke(p1: Any?): Any? {
        return invoke((p1 as Number).toInt())
    }

    fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
