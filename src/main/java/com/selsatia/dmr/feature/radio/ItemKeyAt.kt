/*
 * Maps a list index to the key computed for the item there.
 */
package com.selsatia.dmr.feature.radio

class ItemKeyAt<T>(
    private val key: ((T) -> Any),
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
