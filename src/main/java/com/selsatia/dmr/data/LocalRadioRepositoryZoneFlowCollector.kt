/*
 * Converts each emitted list of zone entities into Zone models in the same order before handing it
 * to the wrapped collector.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.ZoneEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.Zone
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryZoneFlowCollector(
    private val collector: FlowCollector<List<Zone>>,
) : FlowCollector<List<ZoneEntity>> {
    override suspend fun emit(value: List<ZoneEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}
