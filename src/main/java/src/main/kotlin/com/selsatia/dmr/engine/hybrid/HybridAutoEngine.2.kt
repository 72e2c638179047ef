package com.selsatia.dmr.engine.hybrid

import android.content.Context
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.TransportAuthorizationOperation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class HybridAutoEngine(
    context: Context,
    private val scope: CoroutineScope,
    mmdvmFactory: () -> CommunicationEngine = { MmdvmEngine(context, scope) },
) : CommunicationEngine, AutoCloseable {

    private val rfEngine: CommunicationEngine = mmdvmFactory()
    private val mutex = Mutex()
    @Volatile private var coordinatorLocked = false

    // Fields below are guarded by [mutex]. [selectedEngine] is @Volatile so it can be read
    // without acquiring the mutex.
    @Volatile private var selectedEngine: CommunicationEngine = rfEngine
    private var operationInFlight = false
    private var selectionEpoch = 0L
    private var nextFencedOperationId = 0L
    private var activeFencedOperationId: Long? = null
    private var activeFencedOperationKind: FencedOperationKind? = null
    private var fencedOperationGeneration = 0L
    private var selectedAuthorizationContextId: String? = null

    // Mirrors selectedEngine for callers that only need to observe which transport is active.
    fun getSelectedEngine(): CommunicationEngine = selectedEngine

    override suspend fun connect(): Result<Unit> {
        val preparation = mutex.withLock {
            ensureOpen()?.let { return@withLock EnginePreparation.Failure(it) }
            // A second connect while any fenced operation or coordinator lock is active fails at
            // once instead of waiting for the mutex holder to finish.
            if (coordinatorLocked || operationInFlight) {
                return@withLock EnginePreparation.Failure("HYBRID_OPERATION_IN_PROGRESS")
            }
            operationInFlight = true
            // Ids are pre-incremented, so the first operation gets 1 and no operation ever reuses
            // an id.
            val operationId = ++nextFencedOperationId
            activeFencedOperationId = operationId
            activeFencedOperationKind = FencedOperationKind.CONNECT
            fencedOperationGeneration++
            updateCoordinatorLockLocked()
            // This snapshot of engine, epoch, id and generation is taken under the mutex so the
            // checks after each suspension can compare against it.
            EnginePreparation.Ready(
                engine = selectedEngine,
                selectionEpoch = selectionEpoch,
                operationId = operationId,
                authorizationContextId = selectedAuthorizationContextId,
                operationKind = FencedOperationKind.CONNECT,
                operationGeneration = fencedOperationGeneration,
            )
        }
        if (preparation is EnginePreparation.Failure) {
            return failure(preparation.code)
        }
        preparation as EnginePreparation.Ready
        var connectForwarded = false
        return try {
            val outerDecision = authorize(
                preparation.engine,
                TransportAuthorizationOperation.CONNECT,
                preparation.authorizationContextId,
            )
            // If the selection moved during the first authorization, connect() was never
            // forwarded, so releasing the fence is enough and no engine cleanup is needed.
            if (!enginePreparationStillCurrent(preparation)) {
                abandonFencedOperationIfOwned(preparation)
                return failure("HYBRID_SWITCH_STALE")
            }
            if (!outerDecision.authorized) {
                return finishFencedOperation(preparation, authorizationFailure(outerDecision))
            }
            // Mark the attempt before handing control to the engine so a
            // cancellation landing after the connect side effect still closes it.
            connectForwarded = true
            val result = preparation.engine.connect()
            if (result.isFailure) {
                return finishFencedOperation(preparation, result)
            }
            // Authorize the connected engine again; the selection context may
            // have changed while connect() was in flight.
            val decision = authorize(
                preparation.engine,
                TransportAuthorizationOperation.CONNECT,
                preparation.authorizationContextId ?: outerDecision.authorizationContextId,
            )
            if (!enginePreparationStillCurrent(preparation)) {
                // Cleanup must run even if this suspend connect() was cancelled.
                abandonFencedOperationIfOwned(preparation)
                withContext(NonCancellable) {
                    connectStaleCleanup(preparation)
                }
                return failure("HYBRID_SWITCH_STALE")
            }
            if (!decision.authorized) {
                return finishFencedOperation(preparation, authorizationFailure(decision))
            }
            finishFencedOperation(preparation, Result.success(Unit)) {
                // Only a non-RF engine records its context, and only the first one is kept; an
                // existing context is never overwritten.
                if (preparation.engine !== rfEngine && selectedAuthorizationContextId == null) {
                    selectedAuthorizationContextId = decision.authorizationContextId
                }
            }
        } catch (cancelled: CancellationException) {
            // Release the fenced operation even under cancellation; once connect() was
            // forwarded, the engine is torn down as well.
            withContext(NonCancellable) {
                cancelFencedOperationIfOwned(
                    preparation,
                    teardownEngine = if (connectForwarded) preparation.engine else null,
                )
            }
            // The cancellation is rethrown after cleanup so the caller still sees it.
            throw cancelled
        }
    }

}
