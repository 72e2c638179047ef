/*
 * Turns a two-argument key function into an index-only one by also passing the finding at that
 * index.
 */
package com.selsatia.dmr.feature.ai

import com.selsatia.dmr.core.model.AssistanceFinding

private class AiFeaturesItemKey1(private val key: (Int, Any) -> Any, private val items: List<AssistanceFinding>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(
          index,
          items[index]
        )
    }
}
