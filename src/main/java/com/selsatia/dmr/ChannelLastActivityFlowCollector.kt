package com.selsatia.dmr

import com.selsatia.dmr.data.reduceChannelLastActivity
import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelLastActivityFlowCollector(
    private val downstream: FlowCollector<Map<String, Instant>>,
) : FlowCollector<List<TalkerLogEntry>> {
    /**
     * Rebuilds the whole map from the full list on every emission, keeping no state.
     */
    override suspend fun emit(value: List<TalkerLogEntry>) {
        downstream.emit(reduceChannelLastActivity(value))
    }
}
