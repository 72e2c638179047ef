package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.RadioEventEntity
import com.selsatia.dmr.core.model.RadioEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a [Flow] of [RadioEventEntity] lists to a [Flow] of [RadioEvent] domain model lists.
 */
class RadioEventFlowMapper(
    private val source: Flow<List<RadioEventEntity>>
) : Flow<List<RadioEvent>> {
    /**
     * Cancelling the caller also cancels the source collection, since both run in the same
     * coroutine.
     */
    override suspend fun collect(collector: FlowCollector<List<RadioEvent>>) {
        source.collect(RadioEventFlowMapperCollector(collector))
    }
}
