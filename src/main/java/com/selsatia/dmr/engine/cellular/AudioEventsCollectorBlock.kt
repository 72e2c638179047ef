/*
 * Binds the live-audio event stream to an AudioEventCollector for one session's generation and
 * epoch.
 */
package com.selsatia.dmr.engine.cellular

internal class AudioEventsCollectorBlock(
    private val productionAdapters: CellularProductionAdapters,
    private val engine: CellularPttEngine,
    private val generation: Long,
    private val epoch: Long,
) {
    /**
     * Suspends until the live-audio flow completes.
     */
    suspend fun collect() {
        productionAdapters.liveAudio.events.collect(
            AudioEventCollector(engine, generation, epoch)
        )
    }
}
