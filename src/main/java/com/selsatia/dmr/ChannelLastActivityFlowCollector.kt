/*
 * Runs each incoming event list through reduceChannelLastActivity and emits the resulting map
 * downstream, so every source list produces exactly one emitted map.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.data.reduceChannelLastActivity
import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelLastActivityFlowCollector(
    private val downstream: FlowCollector<Map<String, Instant>>,
) : FlowCollector<List<RadioEvent>> {
    override suspend fun emit(value: List<RadioEvent>) {
        downstream.emit(reduceChannelLastActivity(value))
    }
}
