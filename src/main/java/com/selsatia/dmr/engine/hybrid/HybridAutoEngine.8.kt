package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.TransportAuthorizationOperation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

class HybridAutoEngine(
    private val rfEngine: CommunicationEngine
) : CommunicationEngine, AutoCloseable {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var selectedChannelId: String? = null

    // Authorizes the switch before and after forwarding the channel, then finishes
    // or abandons the fenced operation; on cancellation the operation is released.
    override suspend fun selectChannel(channelId: String): Result<Unit> {
        // Rejected before any fenced operation begins, so nothing needs releasing.
        if (channelId.isBlank()) return failure("HYBRID_CHANNEL_ID_INVALID")
        val ready = when (val prepared = beginFencedOperation()) {
            is EnginePreparation.Ready -> prepared
            is EnginePreparation.Failure -> return failure(prepared.code)
        }
        var channelForwarded = false
        return try {
            val initialDecision = authorize(
                ready.engine,
                TransportAuthorizationOperation.ACTIVE_OPERATION,
                ready.authorizationContextId
            )
            // Authorization suspends, so the preparation may be superseded meanwhile; the
            // operation is then abandoned rather than finished.
            if (!enginePreparationStillCurrent(ready)) {
                abandonFencedOperationIfOwned(ready)
                return failure("HYBRID_SWITCH_STALE")
            }
            if (!initialDecision.authorized) {
                return finishFencedOperation(ready, authorizationFailure(initialDecision))
            }
            // Set before forwarding, so a cancellation while the engine handles the channel still
            // counts it as forwarded during cleanup.
            channelForwarded = true
            val selected = ready.engine.selectChannel(channelId)
            if (selected.isFailure) {
                return finishFencedOperation(ready, selected)
            }
            val postSelectionDecision = authorize(
                ready.engine,
                TransportAuthorizationOperation.ACTIVE_OPERATION,
                ready.authorizationContextId ?: initialDecision.authorizationContextId
            )
            if (!enginePreparationStillCurrent(ready)) {
                abandonFencedOperationIfOwned(ready)
                return failure("HYBRID_SWITCH_STALE")
            }
            if (!postSelectionDecision.authorized) {
                return finishFencedOperation(
                    ready,
                    authorizationFailure(postSelectionDecision)
                )
            }
            // The channel is recorded only on this fully authorized path.
            finishFencedOperation(ready, Result.success(Unit)) { selectedChannelId = channelId }
        } catch (cancellation: CancellationException) {
            // The forwarded engine is only handed over when it is not the RF engine.
            withContext(NonCancellable) {
                // NonCancellable lets the release run in the already cancelled coroutine; the
                // cancellation is rethrown afterwards.
                cancelFencedOperationIfOwned(
                    ready,
                    ready.engine.takeIf { channelForwarded && it !== rfEngine }
                )
            }
            throw cancellation
        }
    }

}
