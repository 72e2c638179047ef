/*
 * Suspends while collecting one engine's state updates, each refreshing hybrid availability under
 * the hybrid's mutex.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine

internal suspend fun observeEngineState(
    hybrid: HybridAutoEngine,
    engine: CommunicationEngine,
) {
    engine.state.collect(HybridAutoEngineStateCollector(hybrid, engine))
}
