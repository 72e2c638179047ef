/*
 * Refines a base comparator by round-trip time: when the base ties, the measurement with the
 * smaller rttMs sorts first, for example 40 before 85.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement

private class RttThenComparator(
    private val base: Comparator<CellularRelayMeasurement>,
) : Comparator<CellularRelayMeasurement> {
    override fun compare(a: CellularRelayMeasurement, b: CellularRelayMeasurement): Int {
        val first = base.compare(a, b)
        if (first != 0) {
            return first
        }
        return compareValues(a.rttMs, b.rttMs)
    }
}
