/*
 * Exposes a zone-entity flow as a Zone flow; each collect call subscribes to source with a new
 * converting collector.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.ZoneEntity
import com.selsatia.dmr.core.model.Zone
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryZoneFlow(
    private val source: Flow<List<ZoneEntity>>,
) : Flow<List<Zone>> {
    override suspend fun collect(collector: FlowCollector<List<Zone>>) {
        source.collect(LocalRadioRepositoryZoneFlowCollector(collector))
    }
}
