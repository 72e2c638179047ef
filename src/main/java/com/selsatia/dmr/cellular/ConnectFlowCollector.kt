/*
 * Handles each new authorized relay binding while connected: a binding that differs from the
 * active one triggers a reconnect between calls, with the execution checked before and after.
 */
package com.selsatia.dmr.cellular

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectFlowCollector(
    private val adapter: ProductionCellularLiveAudioAdapterV1,
) : FlowCollector<CellularAuthorizedRelayBindingV1?> {
    override suspend fun emit(value: CellularAuthorizedRelayBindingV1?) {
        runCatching {
            adapter.requireExecutionCurrent()
            // With no connection there is nothing to rebind, so this returns from emit without a
            // fault.
            val active = adapter.connected ?: return
            if (value != null && value != active.binding) {
                adapter.reconnectBetweenCalls(value)
            }
            adapter.requireExecutionCurrent()
        }.onFailure { failure ->
            adapter.connected?.let { current ->
                adapter.emitFault(current.floorSession.sessionEpoch, mediaCode(failure))
            }
            // Any failure reports a media fault, then stops all media and closes connection state.
            adapter.stopAllMedia(false)
            adapter.closeConnectionState()
        }
    }
}
