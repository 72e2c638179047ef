/*
 * Adds relay id as the final tie-breaker after a base comparator, so two measurements compare
 * equal only when the base ties and their relay ids match.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement

private class RelayIdLastComparator(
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
