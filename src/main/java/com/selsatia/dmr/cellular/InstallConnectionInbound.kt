/*
 * Collects a connection's inbound frames through an InboundFrameCollector for one connected
 * session, suspending until the flow ends or fails.
 */
package com.selsatia.dmr.cellular

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.collectInbound(
    connection: CellularMediaRouteConnectionV1,
    adapter: ProductionCellularLiveAudioAdapterV1,
    connected: ProductionCellularLiveAudioAdapterV1.Connected,
) {
    runCatching {
        connection.inboundFrames.collect(InboundFrameCollector(this, adapter, connected))
    }.onFailure { failure ->
            // Cancellation propagates; any other failure tears the connection down.
            if (failure is CancellationException) throw failure
            // The fault carries the floor session epoch held by the connection. Media stops and
            // connection state closes in the same order as the binding collector.
            adapter.emitFault(connected.floorSession.sessionEpoch, mediaCode(failure))
            adapter.stopAllMedia(false)
            adapter.closeConnectionState()
        }
}
