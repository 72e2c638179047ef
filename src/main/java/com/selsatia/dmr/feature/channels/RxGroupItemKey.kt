/*
 * Maps a lazy-list index to the key of the group at that index.
 */
package com.selsatia.dmr.feature.channels

private class RxGroupItemKey(
    private val key: (Pair<Long, String>) -> Long,
    private val items: List<Pair<Long, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws if index lies outside items.
        return key(items[index])
    }
}
