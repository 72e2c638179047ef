/*
 * Forwards one session's scan events to the engine and applies each under the engine's lifecycle
 * mutex, so none interleaves with other code holding that lock.
 */
package com.selsatia.dmr.engine.cellular

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class ScanEventCollector(
    private val engine: CellularPttEngine,
    private val generation: Long,
    private val epoch: Long,
    private val scanAdapter: CellularScanControlAdapter,
) : FlowCollector<CellularScanEvent> {
    override suspend fun emit(value: CellularScanEvent) {
        if (engine.currentExecutionFailureAndFault() != null) {
            return
        }
        // Both checks run before locking, so rejected events never wait for the mutex.
        if (!engine.isCurrentSessionEvent(generation, epoch, value.sessionEpoch)) return
        // Scan events are applied under the engine's lifecycle lock.
        engine.lifecycleMutex.withLock {
            engine.handleScanEvent(value, generation, scanAdapter)
        }
    }
}
