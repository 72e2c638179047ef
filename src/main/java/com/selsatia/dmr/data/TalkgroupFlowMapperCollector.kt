package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.TalkgroupEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.Talkgroup
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of [TalkgroupEntity] to a list of [Talkgroup] domain models
 * and passes it on to the downstream collector.
 */
class TalkgroupFlowMapperCollector(
    private val collector: FlowCollector<List<Talkgroup>>
) : FlowCollector<List<TalkgroupEntity>> {
    /**
     * Order and size are kept, an empty list still goes downstream, and a throw from toModel ends
     * collection.
     */
    override suspend fun emit(value: List<TalkgroupEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}
