/*
 * Adapts the hybrid engine into a two-argument suspend function that revokes the selected
 * transport after an authorization failure, given a reason and a snapshot.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.hybrid.HybridAuthorizationSelectionSnapshot
import com.selsatia.dmr.engine.hybrid.HybridAutoEngine

internal class RevokeAuthorizationEngine(
    private val engine: HybridAutoEngine,
) : suspend (String, HybridAuthorizationSelectionSnapshot) -> Result<Unit> {
    override suspend fun invoke(
        reason: String,
        snapshot: HybridAuthorizationSelectionSnapshot,
    ): Result<Unit> = engine.revokeSelectedTransportAfterAuthorizationFailure(reason, snapshot)
}
