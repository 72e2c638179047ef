/*
 * Calls the supplied revoke function once with the given reason and the fresh snapshot, and
 * returns after it completes.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.hybrid.HybridAuthorizationSelectionSnapshot

internal suspend fun runRevokeAfterFailedRelease(
    reason: String,
    freshSelection: HybridAuthorizationSelectionSnapshot,
    revoke: suspend (
        String,
        HybridAuthorizationSelectionSnapshot,
    ) -> Result<Unit>,
) {
    revoke(
        reason,
        freshSelection,
    )
}
