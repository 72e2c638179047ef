/*
 * Yields only the false values of the upstream flow by collecting upstream through
 * FilteredBooleanCollector; each collect starts a fresh upstream collection.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredBooleanFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            com.selsatia.dmr.engine.mesh.FilteredBooleanCollector(
                collector = collector,
            ),
        )
    }
}
