/*
 * Orders gate requirements by ascending ordinal; a requirement with ordinal 1 sorts before one
 * with ordinal 3.
 */
package com.selsatia.dmr.feature.cellular

import com.selsatia.dmr.engine.cellular.CellularGateRequirement

private class CellularRequirementOrdinalComparator : Comparator<CellularGateRequirement> {
    override fun compare(
        a: CellularGateRequirement,
        b: CellularGateRequirement,
    ): Int = compareValues(a.ordinal, b.ordinal)
}
