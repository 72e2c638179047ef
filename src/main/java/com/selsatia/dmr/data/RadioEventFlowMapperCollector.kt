package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.RadioEventEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.RadioEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of [RadioEventEntity] to a list of [RadioEvent] domain models
 * and passes it on to the downstream collector.
 */
class RadioEventFlowMapperCollector(
    private val collector: FlowCollector<List<RadioEvent>>
) : FlowCollector<List<RadioEventEntity>> {
    /**
     * Each emission is a newly built list in the same order, so the source list is never modified
     * here.
     */
    override suspend fun emit(value: List<RadioEventEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}
