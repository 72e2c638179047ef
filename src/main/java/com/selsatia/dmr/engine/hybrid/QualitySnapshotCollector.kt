/*
 * Passes each HybridQualitySnapshot a flow emits to the engine's submitQualitySnapshot, one at a
 * time and in emission order.
 */
package com.selsatia.dmr.engine.hybrid

import kotlinx.coroutines.flow.FlowCollector

internal class QualitySnapshotCollector(
    private val engine: HybridAutoEngine,
) : FlowCollector<HybridQualitySnapshot> {
    override suspend fun emit(value: HybridQualitySnapshot) {
        engine.submitQualitySnapshot(value)
    }
}
