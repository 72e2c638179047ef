package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.ScanListEntity
import com.selsatia.dmr.core.model.ScanList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a [Flow] of [ScanListEntity] lists to a [Flow] of [ScanList] domain model lists.
 */
class ScanListFlowMapper(
    private val source: Flow<List<ScanListEntity>>
) : Flow<List<ScanList>> {
    /**
     * Collecting suspends in the caller's coroutine until source completes, and source errors
     * reach the caller unchanged.
     */
    override suspend fun collect(collector: FlowCollector<List<ScanList>>) {
        source.collect(ScanListFlowMapperCollector(collector))
    }
}
