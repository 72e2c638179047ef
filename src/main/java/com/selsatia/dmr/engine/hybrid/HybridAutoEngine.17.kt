package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HybridAutoEngine : CommunicationEngine, AutoCloseable {
    private val mutex = Mutex()

    private val closed = AtomicBoolean(false)

    /**
     * Conflated, so many recheck requests collapse into one pending signal and trySend never
     * suspends.
     */
    private val authorizationRecheckSignals = Channel<Unit>(Channel.CONFLATED)

    @Volatile
    private var selectedEngine: CommunicationEngine? = null

    @Volatile
    private var coordinatorLocked = false

    private var pttOwner: PttOwner? = null

    private var selectionEpoch = 0L

    private var activeFencedOperationId: Long? = null

    private var activeFencedOperationKind: FencedOperationKind? = null

    private var activeTransition: Transition? = null

    private var operationInFlight = false

    private var fencedOperationGeneration = 0L

    private var nextFencedOperationId = 0L

    private var activeAuthorizationRevocation: AuthorizationRevocationReservation? = null

    private var nextAuthorizationRevocationId = 0L

    private var faultTeardownEngine: CommunicationEngine? = null

    private var authorizationActivityGeneration = 0L

    private var authorizationMonitorUnavailable = false

    private var authorizationRecheckPending = false

    private var selectedAuthorizationContextId: String? = null

    private suspend fun scheduleAuthorizationRecheck() {
        mutex.withLock { requestAuthorizationRecheckLocked() }
    }

    private fun requestAuthorizationRecheckLocked() {
        if (closed.get()) return
        // While authorization activity is in flight the recheck is only marked pending, not
        // signalled.
        if (authorizationActivityInFlightLocked()) {
            authorizationRecheckPending = true
        } else {
            authorizationRecheckPending = false
            authorizationRecheckSignals.trySend(Unit)
        }
    }

    private fun invalidateFencedOperationLocked() {
        activeFencedOperationId = null
        activeFencedOperationKind = null
        // The generation bump makes every outstanding Ready preparation fail the ownership check,
        // even if it carries the current id and kind.
        fencedOperationGeneration += 1L
    }

    private fun reserveAuthorizationRevocationLocked(
        engine: CommunicationEngine,
    ): AuthorizationRevocationReservation? {
        // No revocation is reserved while authorization activity is in flight; the caller gets
        // null and a recheck is left pending.
        if (authorizationActivityInFlightLocked()) {
            authorizationRecheckPending = true
            return null
        }
        nextAuthorizationRevocationId += 1L
        return AuthorizationRevocationReservation(nextAuthorizationRevocationId, engine).also {
            activeAuthorizationRevocation = it
            updateCoordinatorLockLocked()
        }
    }

    private fun fencedOperationOwnedLocked(preparation: EnginePreparation.Ready): Boolean {
        // A Ready without an id, kind or generation is never treated as owning the operation.
        val operationId = preparation.operationId ?: return false
        val operationKind = preparation.operationKind ?: return false
        val operationGeneration = preparation.operationGeneration ?: return false
        return operationInFlight &&
            activeFencedOperationId == operationId &&
            activeFencedOperationKind == operationKind &&
            fencedOperationGeneration == operationGeneration
    }

    /**
     * Any change since the selection was captured, including new authorization activity, discards
     * it.
     */
    private fun authorizationSelectionStillCurrentLocked(selection: AuthorizationSelection): Boolean =
        !closed.get() &&
            selectedEngine === selection.engine &&
            selectionEpoch == selection.epoch &&
            selectedAuthorizationContextId == selection.authorizationContextId &&
            !authorizationActivityInFlightLocked() &&
            authorizationActivityGeneration == selection.authorizationActivityGeneration &&
            pttOwner == selection.pttOwner &&
            authorizationMonitorUnavailable == selection.authorizationMonitorUnavailable

    private suspend fun beginFencedOperation(): EnginePreparation = mutex.withLock {
        ensureOpen()?.let { return@withLock EnginePreparation.Failure(it) }
        // Only one fenced operation at a time; a locked coordinator also refuses new ones.
        if (coordinatorLocked || operationInFlight) {
            return@withLock EnginePreparation.Failure("HYBRID_OPERATION_IN_PROGRESS")
        }
        operationInFlight = true
        // Ids are incremented before use, so the first operation gets 1.
        val id = nextFencedOperationId + 1L
        nextFencedOperationId = id
        activeFencedOperationId = id
        activeFencedOperationKind = FencedOperationKind.ACTIVE
        fencedOperationGeneration += 1L
        updateCoordinatorLockLocked()
        EnginePreparation.Ready(
            selectedEngine,
            selectionEpoch,
            id,
            selectedAuthorizationContextId,
            FencedOperationKind.ACTIVE,
            fencedOperationGeneration,
        )
    }

    private suspend fun enginePreparationStillCurrent(preparation: EnginePreparation.Ready): Boolean =
        mutex.withLock {
            // Every snapshot field must still match; any selection, epoch, context or transition
            // change makes the preparation stale.
            preparation.operationId != null &&
                !closed.get() &&
                operationInFlight &&
                activeFencedOperationId == preparation.operationId &&
                activeTransition == null &&
                activeFencedOperationKind == preparation.operationKind &&
                preparation.operationGeneration != null &&
                fencedOperationGeneration == preparation.operationGeneration &&
                faultTeardownEngine == null &&
                selectedEngine === preparation.engine &&
                selectionEpoch == preparation.token &&
                selectedAuthorizationContextId == preparation.authorizationContextId
        }

    private suspend fun abandonFencedOperationIfOwned(preparation: EnginePreparation.Ready) {
        mutex.withLock {
            if (!fencedOperationOwnedLocked(preparation)) return@withLock
            invalidateFencedOperationLocked()
            operationInFlight = false
            requestAuthorizationRecheckLocked()
            setDiagnosticLocked("HYBRID_SWITCH_STALE")
            updateCoordinatorLockLocked()
            publishSelectedLocked()
        }
    }

    // Disconnects the teardown engine outside the lock, then releases the fenced
    // operation if it is still owned, recording a teardown failure if one occurred.
    private suspend fun cancelFencedOperationIfOwned(
        preparation: EnginePreparation.Ready,
        teardownEngine: CommunicationEngine? = null,
    ): Boolean {
        // Ownership is checked before disconnecting so a stale preparation never tears down an
        // engine; the lock is not held across disconnect, so it is checked again afterwards.
        if (!mutex.withLock { fencedOperationOwnedLocked(preparation) }) return false
        val teardownFailure = teardownEngine?.let {
            runCatching { it.disconnect().getOrThrow() }.exceptionOrNull()
        }
        return mutex.withLock {
            // Another path may have invalidated or replaced the operation while disconnect ran, so
            // ownership is re-checked before anything is released.
            if (!fencedOperationOwnedLocked(preparation)) return@withLock false
            invalidateFencedOperationLocked()
            operationInFlight = false
            requestAuthorizationRecheckLocked()
            if (teardownFailure != null && teardownEngine != null) {
                // A non-null faultTeardownEngine makes enginePreparationStillCurrent fail for
                // every preparation until it is cleared.
                faultTeardownEngine = teardownEngine
                setDiagnosticLocked("HYBRID_SWITCH_TEARDOWN_FAILED")
            } else {
                setDiagnosticLocked("HYBRID_SWITCH_STALE")
            }
            updateCoordinatorLockLocked()
            publishSelectedLocked()
            true
        }
    }
}
