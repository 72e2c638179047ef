/*
 * Presents a flow of radio event lists as a flow of per-channel last-activity maps, reducing each
 * list as the source is collected.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.RadioEvent
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelLastActivityFlow(
    private val source: Flow<List<RadioEvent>>,
) : Flow<Map<String, Instant>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Instant>>) {
        source.collect(ChannelLastActivityFlowCollector(collector))
    }
}
