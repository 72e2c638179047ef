/*
 * Maps each radio state to its current channel's id and emits null when no channel is set.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.RadioState

import kotlinx.coroutines.flow.FlowCollector

internal class CurrentChannelIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<RadioState> {

    override suspend fun emit(value: RadioState) {
        collector.emit(value.currentChannel?.id)
    }
}
