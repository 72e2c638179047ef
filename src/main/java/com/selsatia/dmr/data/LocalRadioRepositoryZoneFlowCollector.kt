package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.ZoneEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.Zone
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryZoneFlowCollector<T>(
    private val collector: FlowCollector<List<Zone>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val entities = value as List<ZoneEntity>
        // Entity order is kept; each source list maps to exactly one emitted list.
        collector.emit(entities.map { it.toModel() })
    }
}
