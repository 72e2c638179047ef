/*
 * Appends each observed transport to the model's shared history deque while holding its lock,
 * skipping a value equal to the latest entry.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.Cj1ObservedTransport
import kotlinx.coroutines.flow.FlowCollector

internal class Cj1TransportHistoryCollector(
    private val model: AppViewModel,
) : FlowCollector<Cj1ObservedTransport> {
    override suspend fun emit(value: Cj1ObservedTransport) {
        synchronized(model.cj1TransportHistoryLock) {
            if (model.cj1TransportHistory.lastOrNull() != value) {
                // The oldest entry goes before the append, so the deque never grows past 32.
                if (model.cj1TransportHistory.size == 32) model.cj1TransportHistory.removeFirst()
                model.cj1TransportHistory.addLast(value)
            }
        }
    }
}
