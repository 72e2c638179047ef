/*
 * Exposes a flow of nullable apply requests as a flow of their channel ids, mapping each emission
 * as the source is collected.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Cj1ChannelApplyRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ApplyRequestChannelIdFlow(
    private val source: Flow<Cj1ChannelApplyRequest?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(ApplyRequestChannelIdFlowCollector(collector))
    }
}
