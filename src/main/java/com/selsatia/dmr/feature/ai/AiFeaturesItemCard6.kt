/*
 * Renders the finding at the given position of the captured list as an AssistanceFindingCard.
 */
package com.selsatia.dmr.feature.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selsatia.dmr.core.model.AssistanceFinding

private class AiFeaturesItemCard6(private val items: List<AssistanceFinding>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // A position past the end of the list throws instead of drawing an empty row.
        val finding = items[index]
        AssistanceFindingCard(finding)
    }
}
