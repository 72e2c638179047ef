/*
 * Each collection re-collects the upstream flow through RevokedFilterCollector, so collectors see
 * only its false values.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RevokedFilterFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(RevokedFilterCollector<Boolean>(collector))
    }
}
