/*
 * Turns request-id and state pairs into completion of pending channel-apply requests, and records
 * a knob-trace confirmation for each request that finishes.
 */
package com.selsatia.dmr

import kotlinx.coroutines.flow.FlowCollector

internal class ChannelApplyCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Pair<Long?, String?>> {

    override suspend fun emit(value: Pair<Long?, String?>) {
        val (requestId, state) = value
        if (requestId == null) return

        val finished = viewModel.cj1ChannelApplyRequests.finishIfConfirmed(requestId, state)
        if (finished) {
            // The trace is told only when finishIfConfirmed reports the request as done.
            viewModel.cj1KnobTrace.radioStateConfirmed(requestId)
        }
    }
}
