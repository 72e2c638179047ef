/*
 * Suspends while collecting one engine's events, which reach the hybrid only while that engine is
 * selected.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine

internal suspend fun observeEngineEvents(
    hybrid: HybridAutoEngine,
    engine: CommunicationEngine,
) {
    engine.events.collect(HybridAutoEngineEventCollector(hybrid, engine))
}
