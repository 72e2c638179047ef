package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.RxGroupListEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.RxGroupList
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of [RxGroupListEntity] to a list of [RxGroupList] domain models
 * and passes it on to the downstream collector.
 */
class RxGroupListFlowMapperCollector(
    private val collector: FlowCollector<List<RxGroupList>>
) : FlowCollector<List<RxGroupListEntity>> {
    /**
     * Emits one mapped list per source list, in the same order; empty lists are forwarded, not
     * skipped.
     */
    override suspend fun emit(value: List<RxGroupListEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}
