/*
 * Suspends while collecting one engine's capability updates into a collector bound to the hybrid.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine

internal suspend fun observeEngineCapabilities(
    hybrid: HybridAutoEngine,
    engine: CommunicationEngine,
) {
    engine.capabilities.collect(HybridAutoEngineCapabilityCollector(hybrid, engine))
}
