package com.selsatia.dmr.engine.hybrid

import java.util.concurrent.CancellationException

internal class QualitySourceObserver(
    private val source: HybridQualitySource,
    private val engine: HybridAutoEngine,
) {
    suspend fun observe() {
        // The snapshot stream ending, normally or with an error, counts as a source failure unless closed.
        try {
            source.snapshots.collect(QualitySnapshotCollector(engine))
            // Skips the failure report once the engine is closed, since shutdown also ends the
            // stream.
            if (!engine.closed.get()) {
                engine.qualitySourceFailed()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (!engine.closed.get()) {
                engine.qualitySourceFailed()
            }
        }
    }
}
