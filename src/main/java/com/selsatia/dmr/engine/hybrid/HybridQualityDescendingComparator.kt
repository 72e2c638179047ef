/*
 * Sorts pairs by the qualityPercent of their HybridTransportMeasurement second element, highest
 * first.
 */
package com.selsatia.dmr.engine.hybrid

import java.util.Comparator
import kotlin.Pair
import kotlin.comparisons.compareValues

internal class HybridQualityDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Comparing b against a reverses the order, so 90 precedes 40.
        return compareValues(
                ((b as Pair<*, *>).second as HybridTransportMeasurement).qualityPercent,
                ((a as Pair<*, *>).second as HybridTransportMeasurement).qualityPercent,
            )
    }
}
