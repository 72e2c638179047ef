/*
 * Ascending region-id order with no tie-break: measurements in the same region compare as zero, so
 * a stable sort keeps their input order.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement

/** Orders measurements by region id. */
private class DiscoverRegionIdComparator : Comparator<CellularRelayMeasurement> {
    override fun compare(a: CellularRelayMeasurement, b: CellularRelayMeasurement): Int {
        return compareValues(a.regionId, b.regionId)
    }
}
