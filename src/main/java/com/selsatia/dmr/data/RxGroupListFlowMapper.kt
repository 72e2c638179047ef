package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.RxGroupListEntity
import com.selsatia.dmr.core.model.RxGroupList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a [Flow] of [RxGroupListEntity] lists to a [Flow] of [RxGroupList] domain model lists.
 */
class RxGroupListFlowMapper(
    private val source: Flow<List<RxGroupListEntity>>
) : Flow<List<RxGroupList>> {
    /**
     * Source is collected anew for every downstream collector; this class holds no state between
     * collections.
     */
    override suspend fun collect(collector: FlowCollector<List<RxGroupList>>) {
        source.collect(RxGroupListFlowMapperCollector(collector))
    }
}
