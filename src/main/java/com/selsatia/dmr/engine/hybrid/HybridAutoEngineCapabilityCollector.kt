package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationEngine
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/**
 * Forwards capability updates from the delegate to the hybrid surface. Same
 * gating as [HybridAutoEngineStateCollector]: if the delegate is active, mirror
 * its capabilities directly; in every case refresh availability.
 */
internal class HybridAutoEngineCapabilityCollector(
    private val hybrid: HybridAutoEngine,
    private val engine: CommunicationEngine,
) : FlowCollector<CommunicationCapabilities> {
    override suspend fun emit(value: CommunicationCapabilities) {
        hybrid.mutex.withLock {
            // Compared by identity, so capabilities from a delegate that is not selected never
            // reach capabilityFlow.
            if (hybrid.selectedEngine === engine) {
                hybrid.capabilityFlow.value = value
            }
            // Availability and the refresh request still run for non-selected engines, inside the
            // same lock.
            hybrid.updateObservedAvailabilityLocked(engine)
            hybrid.requestAutomaticRefreshLocked()
        }
    }
}
