/*
 * Maps a list index to the key computed for that item.
 */
package com.selsatia.dmr.feature.radio

class ItemKeyAt2<T>(
    private val key: ((T) -> Any),
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
