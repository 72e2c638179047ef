package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.ChannelEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.RadioChannel
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryChannelFlowCollector<T>(
    private val collector: FlowCollector<List<RadioChannel>>,
) : FlowCollector<T> {
    /**
     * T is unconstrained; callers must feed lists of ChannelEntity, as
     * LocalRadioRepositoryChannelFlow does.
     */
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val entities = value as List<ChannelEntity>
        collector.emit(entities.map { it.toModel() })
    }
}
