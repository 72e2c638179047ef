/*
 * Holds one relay-health reading: the relay in use plus one measurement per relay. Construction
 * throws IllegalArgumentException unless the active id is non-blank, relay ids are unique, and one
 * measurement belongs to the active relay.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement

data class CellularRelayHealthSnapshotV1(
    val activeRelayId: String,
    val measurements: List<CellularRelayMeasurement>,
) {
    init {
        require(
            activeRelayId.isNotBlank() &&
                measurements.isNotEmpty() &&
                measurements.map(CellularRelayMeasurement::relayId).toSet().size == measurements.size &&
                measurements.any { candidate -> candidate.relayId == activeRelayId },
        ) { "CELLULAR_RELAY_HEALTH_SNAPSHOT_INVALID" }
    }
}
