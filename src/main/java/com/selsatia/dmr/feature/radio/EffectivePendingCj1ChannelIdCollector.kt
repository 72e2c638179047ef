/*
 * Turns each upstream value into effectivePendingCj1ChannelId for that request and the fixed
 * confirmedChannelId, then emits it downstream; a value that is not a Cj1ChannelApplyRequest
 * throws at the cast.
 */
package com.selsatia.dmr.feature.radio

import com.selsatia.dmr.core.model.Cj1ChannelApplyRequest
import kotlinx.coroutines.flow.FlowCollector

private class EffectivePendingCj1ChannelIdCollector<T>(
    private val collector: FlowCollector<String?>,
    private val confirmedChannelId: String?,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(effectivePendingCj1ChannelId(value as Cj1ChannelApplyRequest?, confirmedChannelId))
    }
}
