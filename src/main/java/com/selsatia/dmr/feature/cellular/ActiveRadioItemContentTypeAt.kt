/*
 * Turns a per-item content-type function into an index-based one by reading the item at that index
 * from the captured list.
 */
package com.selsatia.dmr.feature.cellular

internal class ActiveRadioItemContentTypeAt<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        kotlin.run {
            val item = items[index]
            return@run contentType(item)
        }
}
