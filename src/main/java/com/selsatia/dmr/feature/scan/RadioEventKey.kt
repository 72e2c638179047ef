/*
 * Adapts a per-event key function into an index-based key lookup over a fixed event list.
 */
package com.selsatia.dmr.feature.scan

import com.selsatia.dmr.core.model.RadioEvent

private class RadioEventKey(
    private val key: (RadioEvent) -> Any,
    private val items: List<RadioEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
