/*
 * Turns a per-item key function into an index-based one, returning the key of the item found at
 * that index.
 */
package com.selsatia.dmr.feature.cellular

internal class RestrictedRadioItemKeyAt<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        kotlin.run {
            val item = items[index]
            return@run key(item)
        }
}
