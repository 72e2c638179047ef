/*
 * Chains a base comparator with an ascending relay-id tie-break; the relay id is only compared
 * when the base comparator returns zero.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement

private class RelayIdThenComparator(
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
