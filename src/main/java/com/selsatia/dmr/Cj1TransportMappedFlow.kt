/*
 * Presents a runtime status flow as observed transports; each collect collects the source once,
 * mapping each value through Cj1TransportMapCollector.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.Cj1ObservedTransport
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class Cj1TransportMappedFlow(
    private val source: Flow<Cj1TransportRuntimeStatus>,
) : Flow<Cj1ObservedTransport> {
    override suspend fun collect(collector: FlowCollector<Cj1ObservedTransport>) {
        source.collect(Cj1TransportMapCollector(collector))
    }
}
