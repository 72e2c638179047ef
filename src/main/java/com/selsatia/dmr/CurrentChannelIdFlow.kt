/*
 * A flow of current channel ids; each collect call collects the upstream again through
 * CurrentChannelIdCollector, and repeated ids are passed on.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.RadioState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CurrentChannelIdFlow(
    private val upstream: Flow<RadioState>,
) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(CurrentChannelIdCollector(collector))
    }
}
