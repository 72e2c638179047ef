/*
 * Singleton function that returns a measurement's relay id, for use as a key selector.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement

private object RelayIdSelector : (CellularRelayMeasurement) -> String {
    override fun invoke(measurement: CellularRelayMeasurement): String = measurement.relayId
}
