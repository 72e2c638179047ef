/*
 * Forwards each request's channel id downstream; a null request emits null instead of being
 * dropped, so emissions stay one-to-one.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Cj1ChannelApplyRequest
import kotlinx.coroutines.flow.FlowCollector

internal class ApplyRequestChannelIdFlowCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Cj1ChannelApplyRequest?> {
    override suspend fun emit(value: Cj1ChannelApplyRequest?) {
        downstream.emit(value?.channelId)
    }
}
