package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.ScanListEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.ScanList
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of [ScanListEntity] to a list of [ScanList] domain models
 * and passes it on to the downstream collector.
 */
class ScanListFlowMapperCollector(
    private val collector: FlowCollector<List<ScanList>>
) : FlowCollector<List<ScanListEntity>> {
    /**
     * Source waits until the downstream emit returns, so a slow consumer also slows the upstream
     * flow.
     */
    override suspend fun emit(value: List<ScanListEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}
