package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Events from the delegate are only relevant to the hybrid surface when that
 * delegate is the active selection; events from other engines are dropped.
 */
internal class HybridAutoEngineEventCollector(
    private val hybrid: HybridAutoEngine,
    private val engine: CommunicationEngine,
) : FlowCollector<CommunicationEvent> {
    override suspend fun emit(value: CommunicationEvent) {
        // Checked without taking hybrid.mutex, unlike the state and capability collectors.
        if (hybrid.selectedEngine === engine) {
            hybrid.eventFlow.emit(value)
        }
    }
}
