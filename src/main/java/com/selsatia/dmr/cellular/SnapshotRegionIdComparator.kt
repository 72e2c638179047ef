/*
 * Sorts measurements by ascending region id only; equal region ids compare as zero, leaving
 * further ordering to the caller.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement

private class SnapshotRegionIdComparator : Comparator<CellularRelayMeasurement> {
    override fun compare(a: CellularRelayMeasurement, b: CellularRelayMeasurement): Int {
        return compareValues(a.regionId, b.regionId)
    }
}
