/*
 * Adapts a per-event content-type function into an index-based lookup over a fixed event list.
 */
package com.selsatia.dmr.feature.scan

import com.selsatia.dmr.core.model.RadioEvent

private class RadioEventContentType(
    private val contentType: (RadioEvent) -> Any?,
    private val items: List<RadioEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
