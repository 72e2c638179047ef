/*
 * Wraps a base comparator and, only when it reports a tie, orders by ascending packet loss, so the
 * lower-loss measurement sorts earlier among equals.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement

private class PacketLossThenComparator(
    private val base: Comparator<CellularRelayMeasurement>,
) : Comparator<CellularRelayMeasurement> {
    override fun compare(a: CellularRelayMeasurement, b: CellularRelayMeasurement): Int {
        val first = base.compare(a, b)
        if (first != 0) {
            return first
        }
        return compareValues(a.packetLossPercent, b.packetLossPercent)
    }
}
