package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.TransportAuthorizationOperation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class HybridAutoEngine(
    private val rfEngine: CommunicationEngine,
    private val scope: CoroutineScope,
) : CommunicationEngine, AutoCloseable {

    private suspend fun runFencedOperation(
        block: suspend (CommunicationEngine) -> Result<Unit>,
    ): Result<Unit> {
        val preparation = beginFencedOperation()
        if (preparation is EnginePreparation.Failure) return failure(preparation.code)
        val ready = preparation as EnginePreparation.Ready
        var operationForwarded = false
        return try {
            val lease = authorize(
                ready.engine,
                TransportAuthorizationOperation.ACTIVE_OPERATION,
                ready.authorizationContextId,
            )
            // authorize suspends, so the preparation may be replaced meanwhile; a stale one is
            // abandoned and reported as HYBRID_SWITCH_STALE rather than finished.
            if (!enginePreparationStillCurrent(ready)) {
                abandonFencedOperationIfOwned(ready)
                return failure("HYBRID_SWITCH_STALE")
            }
            if (!lease.authorized) {
                finishFencedOperation(ready, authorizationFailure(lease))
            } else {
                // Set before block runs so that a cancellation during or after forwarding also
                // cancels the selected engine.
                operationForwarded = true
                val result = block(ready.engine)
                if (result.isFailure) {
                    finishFencedOperation(ready, result)
                } else {
                    // Success is only recorded after a second authorization; the context id falls
                    // back to the first lease's when the preparation has none.
                    val acknowledgementLease = authorize(
                        ready.engine,
                        TransportAuthorizationOperation.ACTIVE_OPERATION,
                        ready.authorizationContextId ?: lease.authorizationContextId,
                    )
                    // The second authorize also suspends, so staleness is checked again.
                    if (!enginePreparationStillCurrent(ready)) {
                        abandonFencedOperationIfOwned(ready)
                        return failure("HYBRID_SWITCH_STALE")
                    }
                    if (!acknowledgementLease.authorized) {
                        finishFencedOperation(ready, authorizationFailure(acknowledgementLease))
                    } else {
                        finishFencedOperation(ready, Result.success(Unit))
                    }
                }
            }
        } catch (e: CancellationException) {
            // Release the fence even though the caller was cancelled; the selected engine is only
            // cancelled when the operation reached it and it is not the RF engine.
            withContext(NonCancellable) {
                cancelFencedOperationIfOwned(
                    ready,
                    if (!operationForwarded || ready.engine === rfEngine) null else ready.engine,
                )
            }
            // Rethrown so the caller still sees the cancellation after the fence is released.
            throw e
        }
    }
}
