/*
 * Exposes a stored channel-entity flow as a RadioChannel flow; the wrapping is cold, so each
 * collect call starts its own collection of source.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.ChannelEntity
import com.selsatia.dmr.core.model.RadioChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryChannelFlow(
    private val source: Flow<List<ChannelEntity>>,
) : Flow<List<RadioChannel>> {
    override suspend fun collect(collector: FlowCollector<List<RadioChannel>>) {
        source.collect(LocalRadioRepositoryChannelFlowCollector(collector))
    }
}
