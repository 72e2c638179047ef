/*
 * Returns the key computed for the item at the given index.
 */
package com.selsatia.dmr.feature.cellular

private class ItemKeyAtSecond(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
