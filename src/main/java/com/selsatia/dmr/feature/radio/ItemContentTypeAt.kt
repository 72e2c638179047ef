/*
 * Maps a list index to the content type computed for the item there.
 */
package com.selsatia.dmr.feature.radio

class ItemContentTypeAt<T>(
    private val contentType: ((T) -> Any?),
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
