/*
 * Applies a base ordering first and breaks its ties by ascending relay id, so equally ranked
 * measurements always end up in a repeatable order.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement

private class DiscoverRelayIdThenComparator(
    private val base: Comparator<CellularRelayMeasurement>,
) : Comparator<CellularRelayMeasurement> {
    override fun compare(a: CellularRelayMeasurement, b: CellularRelayMeasurement): Int {
        val first = base.compare(a, b)
        if (first != 0) {
            return first
        }
        return compareValues(a.relayId, b.relayId)
    }
}
