/*
 * Maps each emitted channel-entity list to RadioChannel models in the same order and forwards it
 * downstream; an empty list passes through as empty.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.ChannelEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.RadioChannel
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryChannelFlowCollector(
    private val collector: FlowCollector<List<RadioChannel>>,
) : FlowCollector<List<ChannelEntity>> {
    override suspend fun emit(value: List<ChannelEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}
