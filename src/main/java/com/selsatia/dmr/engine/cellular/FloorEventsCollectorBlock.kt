/*
 * Subscribes a FloorEventCollector for one session to the floor-control adapter's event stream.
 */
package com.selsatia.dmr.engine.cellular

internal class FloorEventsCollectorBlock(
    private val productionAdapters: CellularProductionAdapters,
    private val engine: CellularPttEngine,
    private val generation: Long,
    private val epoch: Long,
) {
    /**
     * Returns only once that flow completes.
     */
    suspend fun collect() {
        productionAdapters.floorControl.events.collect(
            FloorEventCollector(engine, generation, epoch)
        )
    }
}
