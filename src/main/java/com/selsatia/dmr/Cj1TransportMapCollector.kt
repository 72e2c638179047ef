/*
 * Lets a collector of observed transports take runtime statuses, converting each with
 * toObservedTransport before passing it on.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.Cj1ObservedTransport
import kotlinx.coroutines.flow.FlowCollector

internal class Cj1TransportMapCollector(
    private val collector: FlowCollector<Cj1ObservedTransport>,
) : FlowCollector<Cj1TransportRuntimeStatus> {
    override suspend fun emit(value: Cj1TransportRuntimeStatus) {
        collector.emit(value.toObservedTransport())
    }
}
