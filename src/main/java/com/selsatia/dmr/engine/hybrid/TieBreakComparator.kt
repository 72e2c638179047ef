/*
 * Wraps a comparator over engine pairs and, when it reports equality, falls back to addOnTieBreak
 * of each first element's transport.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import java.util.Comparator
import kotlin.Pair
import kotlin.comparisons.compareValues

internal class TieBreakComparator<T>(
    private val thenBy : Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult : Int = thenBy.compare(a, b)
        if (primaryResult != 0) return primaryResult
        // Ascending order, so the lower tie-break value sorts first; equal values leave the order
        // to the sort.
        return compareValues(
            addOnTieBreak(((a as Pair<*, *>).first as CommunicationEngine).transport),
            addOnTieBreak(((b as Pair<*, *>).first as CommunicationEngine).transport),
        )
    }
}
