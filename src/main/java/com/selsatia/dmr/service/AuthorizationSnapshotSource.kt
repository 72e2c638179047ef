/*
 * Adapts the hybrid engine into a suspend function that returns the engine's current authorization
 * selection snapshot on each call.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.hybrid.HybridAuthorizationSelectionSnapshot
import com.selsatia.dmr.engine.hybrid.HybridAutoEngine

internal class AuthorizationSnapshotSource(
    private val engine: HybridAutoEngine,
) : suspend () -> HybridAuthorizationSelectionSnapshot {
    override suspend fun invoke(): HybridAuthorizationSelectionSnapshot =
        engine.authorizationSelectionSnapshot()
}
