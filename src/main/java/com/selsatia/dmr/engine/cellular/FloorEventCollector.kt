/*
 * Passes floor-control events to the engine's floor handler, but only while no execution failure
 * is reported and the event belongs to the session this collector was built for.
 */
package com.selsatia.dmr.engine.cellular

import kotlinx.coroutines.flow.FlowCollector

internal class FloorEventCollector(
    private val engine: CellularPttEngine,
    private val generation: Long,
    private val epoch: Long,
) : FlowCollector<CellularFloorEvent> {
    override suspend fun emit(value: CellularFloorEvent) {
        if (engine.currentExecutionFailureAndFault() != null) {
            return
        }
        if (!engine.isCurrentSessionEvent(generation, epoch, value.sessionEpoch())) return
        engine.handleFloorEvent(value, generation)
    }
}
