package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/**
 * Keeps hybrid availability in sync with the delegate state stream.
 *
 * While the delegate is the active engine, its decorated state and the
 * runtime status are forwarded to the hybrid engine. On every update the
 * observed availability is refreshed and an automatic refresh is requested.
 */
internal class HybridAutoEngineStateCollector(
    private val hybrid: HybridAutoEngine,
    private val engine: CommunicationEngine,
) : FlowCollector<CommunicationState> {
    override suspend fun emit(value: CommunicationState) {
        hybrid.mutex.withLock {
            // Compared by identity, so only the currently selected delegate drives the hybrid
            // state and status.
            if (hybrid.selectedEngine === engine) {
                hybrid.stateFlow.value = hybrid.decorateState(value)
                hybrid.statusFlow.value = hybrid.runtimeStatus()
            }
            // Runs for every observed engine, selected or not, and under the same lock as the
            // forwarding above.
            hybrid.updateObservedAvailabilityLocked(engine)
            hybrid.requestAutomaticRefreshLocked()
        }
    }
}
