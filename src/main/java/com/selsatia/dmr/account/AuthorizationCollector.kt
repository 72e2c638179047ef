/*
 * Reacts to each cellular authorization change by updating the engine's gate status, pruning stale
 * live state, rescheduling talker expiry, tearing down media still bound to another context and
 * reprojecting media status. The order matters because expiry is scheduled from the pruned state.
 */
package com.selsatia.dmr.account

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class AuthorizationCollector(private val engine: AccountCellularPttEngineV1) :
    FlowCollector<AccountCellularAuthorization?> {

    override suspend fun emit(authorization: AccountCellularAuthorization?) {
        engine.mutableGateStatus.value = engine.gateStatus(authorization)
        // A binding survives only if its authorization context id equals the new authorization's
        // context id.
        engine.authoritativeLiveState.updateAndGet { binding ->
            if (binding?.authorizationContextId == authorization?.contextId) binding else null
        }
        engine.scheduleAuthoritativeTalkerExpiry(
            engine.authoritativeLiveState.get()?.liveState?.currentTalker?.expiresAt,
        )
        val mediaContextId = engine.media.status.value.accountContextId
        // Media still bound to a different account context is torn down.
        if (mediaContextId != null && mediaContextId != authorization?.contextId) {
            // NonCancellable lets the revoke finish even if the collecting coroutine is cancelled
            // meanwhile.
            withContext(NonCancellable) {
                engine.media.revokeAndDisconnect("ACCOUNT_CELLULAR_AUTHORIZATION_REVOKED")
            }
        }
        engine.projectMediaStatus(engine.media.status.value)
    }
}
