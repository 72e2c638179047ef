/*
 * Relays each Unit a flow emits as a signal on the engine's authorizationRecheckSignals.
 */
package com.selsatia.dmr.engine.hybrid

import kotlinx.coroutines.flow.FlowCollector

internal class AuthorizationRecheckCollector(
    private val engine: HybridAutoEngine,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The trySend result is ignored, so a refused signal is not retried.
        engine.authorizationRecheckSignals.trySend(Unit)
    }
}
