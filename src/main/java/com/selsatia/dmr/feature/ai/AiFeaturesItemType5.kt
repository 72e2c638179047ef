package com.selsatia.dmr.feature.ai

import com.selsatia.dmr.core.model.AssistanceFinding

private class AiFeaturesItemType5(private val items: List<AssistanceFinding>) : (Int) -> Any? {
    // Items carry no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of returning null.
        items[index]
        return null
    }
}
