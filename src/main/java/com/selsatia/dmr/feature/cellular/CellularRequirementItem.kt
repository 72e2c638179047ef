/*
 * Renders the requirement at a lazy-list index as a RequirementRow inside the item scope.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selsatia.dmr.engine.cellular.CellularGateRequirement

/** Lazy-list item content for a single gate requirement row. */
private class CellularRequirementItem(
    private val items: List<CellularGateRequirement>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, otherwise the list lookup throws.
        with(scope) { RequirementRow(requirement = items[index]) }
    }
}
