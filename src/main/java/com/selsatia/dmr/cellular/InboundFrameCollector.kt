/*
 * Passes each inbound media frame to the adapter for one connected session, checking that the
 * execution is current before and after handling it.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularMediaFrameV1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class InboundFrameCollector(
    private val scope: CoroutineScope,
    private val adapter: ProductionCellularLiveAudioAdapterV1,
    private val connected: ProductionCellularLiveAudioAdapterV1.Connected,
) : FlowCollector<CellularMediaFrameV1> {
    override suspend fun emit(value: CellularMediaFrameV1) {
        // When the check fails, the frame is closed before the failure is rethrown, so a rejected
        // frame is not left open.
        runCatching { adapter.requireExecutionCurrent() }.exceptionOrNull()?.let { failure ->
            value.close()
            throw failure
        }
        adapter.handleInbound(connected, value)
        adapter.requireExecutionCurrent()
    }
}
