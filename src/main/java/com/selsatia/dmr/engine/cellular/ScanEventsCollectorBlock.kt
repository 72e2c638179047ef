/*
 * Collects the scan adapter's events through a ScanEventCollector, which also gets the same
 * adapter to hand to the engine's scan handler.
 */
package com.selsatia.dmr.engine.cellular

internal class ScanEventsCollectorBlock(
    private val scanAdapter: CellularScanControlAdapter,
    private val engine: CellularPttEngine,
    private val generation: Long,
    private val epoch: Long,
) {
    suspend fun collect() {
        scanAdapter.events.collect(ScanEventCollector(engine, generation, epoch, scanAdapter))
    }
}
